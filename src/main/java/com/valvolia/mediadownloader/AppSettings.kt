package com.valvolia.mediadownloader

import android.content.Context
import android.net.Uri

/**
 * The user's settings, kept in SharedPreferences: format preferences, network timeout, storage
 * location, website cookies per host and the Referer each captured media link was found on.
 */
class AppSettings(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    var videoFormat: String
        get() = prefs.getString("video_format", "mp4") ?: "mp4"
        set(value) = prefs.edit().putString("video_format", value).apply()

    var audioFormatPreferred: String
        get() = prefs.getString("audio_format_preferred", "m4a") ?: "m4a"
        set(value) = prefs.edit().putString("audio_format_preferred", value).apply()

    var audioQuality: String
        get() = prefs.getString("audio_quality", "high") ?: "high"
        set(value) = prefs.edit().putString("audio_quality", value).apply()

    /** Connect and read timeout of every engine request. */
    var networkTimeoutSeconds: Int
        get() = prefs.getInt("network_timeout_seconds", 30)
        set(value) = prefs.edit().putInt("network_timeout_seconds", value).apply()

    var defaultStorageLocation: StorageLocation
        get() = StorageLocation.fromValue(prefs.getString("storage_location", null))
        set(value) = prefs.edit().putString("storage_location", value.value).apply()

    /** The folder tree picked for StorageLocation.Custom. */
    var customStorageUri: String?
        get() = prefs.getString("custom_storage_uri", null)
        set(value) = prefs.edit().putString("custom_storage_uri", value).apply()

    fun cookieForHost(host: String): String? = prefs.getString(COOKIE_PREFIX + host, null)

    fun saveCookieForHost(host: String, cookie: String) {
        prefs.edit().putString(COOKIE_PREFIX + host, cookie).apply()
    }

    fun deleteCookieForHost(host: String) {
        prefs.edit().remove(COOKIE_PREFIX + host).apply()
    }

    fun cookieHosts(): List<String> =
        prefs.all.keys.filter { it.startsWith(COOKIE_PREFIX) }.map { it.removePrefix(COOKIE_PREFIX) }.sorted()

    /**
     * The Cookie header for a request: the cookie kept for the URL's host, else (for a media link
     * on another host) the one kept for the page it was found on.
     */
    fun cookieHeaderForUrl(url: String): String {
        hostOf(url)?.let { host -> cookieForHost(host)?.let { return it } }
        val referer = storedRefererForUrl(url) ?: return ""
        return hostOf(referer)?.let { cookieForHost(it) } ?: ""
    }

    fun storeRefererForUrl(url: String, referer: String) {
        prefs.edit().putString(REFERER_PREFIX + url, referer).apply()
    }

    fun storedRefererForUrl(url: String): String? = prefs.getString(REFERER_PREFIX + url, null)

    companion object {
        private const val COOKIE_PREFIX = "cookie:"
        private const val REFERER_PREFIX = "referer:"

        fun hostOf(url: String): String? = Uri.parse(url).host?.lowercase()?.removePrefix("www.")
    }
}
