/*
 * Writes one Logcat line per call at info, warning or error level, made of the event name and its
 * key=value pairs.
 */
package com.valvolia.mediadownloader

import android.util.Log

/**
 * Structured log lines to Logcat: "name key=value ...", tagged with the area.
 */
internal object AppLogger {
    fun event(tag: String, name: String, vararg pairs: Pair<String, Any?>) {
        Log.i(tag, line(name, pairs))
    }

    fun warn(tag: String, name: String, vararg pairs: Pair<String, Any?>) {
        Log.w(tag, line(name, pairs))
    }

    fun error(tag: String, name: String, throwable: Throwable?, vararg pairs: Pair<String, Any?>) {
        Log.e(tag, line(name, pairs), throwable)
    }

    /**
     * For example, "queued" with "taskId" to "a1" and "url" to null gives "queued taskId=a1
     * url=null".
     */
    private fun line(name: String, pairs: Array<out Pair<String, Any?>>): String =
        (listOf(name) + pairs.map { (key, value) -> "$key=$value" }).joinToString(" ")
}
