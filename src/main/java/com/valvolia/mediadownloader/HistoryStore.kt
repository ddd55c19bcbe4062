/*
 * Keeps the download history as one JSON array string under the key "tasks" in a private
 * SharedPreferences file, turning each DownloadTask into a JSONObject and back field by field.
 * save rewrites the whole array from the list it is given and load parses all of it, so callers
 * always pass the complete list. toJson and fromJson must use the same keys.
 */
package com.valvolia.mediadownloader

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The download history, newest first, kept as one JSON array in SharedPreferences.
 */
internal class HistoryStore(context: Context) {
    private val prefs = context.getSharedPreferences("history", Context.MODE_PRIVATE)

    fun load(): List<DownloadTask> {
        // A missing key reads as an empty array, so the first load gives an empty list.
        val array = JSONArray(prefs.getString("tasks", "[]"))
        // Tasks come back in their stored order.
        return (0 until array.length()).map { fromJson(array.getJSONObject(it)) }
    }

    fun save(tasks: List<DownloadTask>) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString("tasks", JSONArray(tasks.map(::toJson)).toString()).apply()
    }

    /**
     * A null error is stored as an empty string, which fromJson turns back into null.
     */
    private fun toJson(task: DownloadTask) = JSONObject()
        .put("id", task.id)
        .put("title", task.title)
        .put("sourceUrl", task.sourceUrl)
        .put("filePath", task.filePath)
        .put("status", task.status.name)
        .put("stage", task.stage.name)
        .put("progress", task.progress.toDouble())
        .put("downloadedBytes", task.downloadedBytes)
        .put("totalBytes", task.totalBytes)
        .put("message", task.message)
        .put("formatSelector", task.formatSelector)
        .put("formatLabel", task.formatLabel)
        .put("thumbnailUrl", task.thumbnailUrl)
        .put("createdAt", task.createdAt)
        .put("error", task.error ?: "")
        .put("exportedPath", task.exportedPath)
        .put("playbackPositionMs", task.playbackPositionMs)

    /**
     * Only id is required, and getString throws without it; any other missing field falls back to
     * an empty string, zero, or Completed for status and stage.
     */
    private fun fromJson(json: JSONObject) = DownloadTask(
        id = json.getString("id"),
        title = json.optString("title"),
        sourceUrl = json.optString("sourceUrl"),
        filePath = json.optString("filePath"),
        status = DownloadStatus.valueOf(json.optString("status", DownloadStatus.Completed.name)),
        stage = DownloadStage.valueOf(json.optString("stage", DownloadStage.Completed.name)),
        progress = json.optDouble("progress", 0.0).toFloat(),
        downloadedBytes = json.optLong("downloadedBytes"),
        totalBytes = json.optLong("totalBytes"),
        message = json.optString("message"),
        formatSelector = json.optString("formatSelector"),
        formatLabel = json.optString("formatLabel"),
        thumbnailUrl = json.optString("thumbnailUrl"),
        createdAt = json.optLong("createdAt"),
        error = json.optString("error").ifBlank { null },
        exportedPath = json.optString("exportedPath"),
        playbackPositionMs = json.optLong("playbackPositionMs"),
    )
}
