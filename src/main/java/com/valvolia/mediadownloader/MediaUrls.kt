package com.valvolia.mediadownloader

import android.net.Uri
import com.valvolia.mediadownloader.engine.AUDIO_EXTENSIONS
import com.valvolia.mediadownloader.engine.VIDEO_EXTENSIONS

/*
 * What the app knows of links: the platforms it names, the app deep links it keeps inside the
 * in-app browser, and which requests look like playable media.
 */

private val DOUYIN_APP_SCHEMES = setOf("snssdk1128", "snssdk2329", "aweme", "douyin")

private fun String.host(): String = AppSettings.hostOf(this).orEmpty()

internal fun String.isPornhubLikeUrl(): Boolean = host().let { it.contains("pornhub.") || it.contains("youporn.") }

internal fun String.isThreadsUrl(): Boolean = host().let { it == "threads.net" || it == "threads.com" || it.endsWith(".threads.net") }

internal fun String.isDouyinUrl(): Boolean = host().let { it == "douyin.com" || it.endsWith(".douyin.com") || it.endsWith("iesdouyin.com") }

/**
 * A link that would leave the browser for the Douyin app: its own schemes, or an intent:// link
 * naming one of them.
 */
internal fun String.isDouyinAppDeepLink(): Boolean {
    val scheme = Uri.parse(this).scheme?.lowercase() ?: return false
    if (scheme in DOUYIN_APP_SCHEMES) return true
    return scheme == "intent" && DOUYIN_APP_SCHEMES.any { contains("scheme=$it") }
}

/**
 * An http(s) request whose path ends in a media extension, or whose query names a video or audio
 * mime type. Images, scripts and pages are not media.
 */
internal fun String.isLikelyPlayableMediaRequest(): Boolean {
    val uri = Uri.parse(this)
    if (uri.scheme?.lowercase() !in setOf("http", "https")) return false
    val extension = uri.lastPathSegment.orEmpty().substringAfterLast('.', "").lowercase()
    if (extension in VIDEO_EXTENSIONS || extension in AUDIO_EXTENSIONS) return true
    val query = uri.query.orEmpty().lowercase()
    return query.contains("mime_type=video") || query.contains("mime=video") || query.contains("mime_type=audio")
}

/**
 * The WebView's user agent with its WebView markers removed, so pages serve what a browser gets.
 */
internal fun String.browserLikeUserAgent(): String =
    replace("; wv)", ")").replace(Regex("Version/\\d+(\\.\\d+)* "), "")

/** The file name a media link ends in, else its host. */
internal fun mediaCandidateTitle(mediaUrl: String): String {
    val uri = Uri.parse(mediaUrl)
    return uri.lastPathSegment?.takeIf { it.isNotBlank() } ?: uri.host ?: mediaUrl
}

private fun platformName(url: String): String? = when {
    url.isDouyinUrl() -> "抖音"
    url.isThreadsUrl() -> "Threads"
    url.isPornhubLikeUrl() -> "Pornhub"
    else -> null
}

/**
 * The platform of a task for its history row and filter: the link's own platform, else that of
 * the page it was found on, else the page's (or link's) host.
 */
internal fun platformOrSourceName(url: String, referer: String?): String =
    platformName(url)
        ?: referer?.let(::platformName)
        ?: (referer ?: url).host().ifBlank { "未知来源" }

internal fun Long.toReadableSize(): String = DownloadProgressText.formatBytes(this)
