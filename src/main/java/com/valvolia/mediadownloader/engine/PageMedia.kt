package com.valvolia.mediadownloader.engine

import com.valvolia.mediadownloader.toReadableSize
import java.net.URL

/*
 * What the engine reads from a response: whether it is a media file, and the media an HTML page
 * names in its tags.
 */

internal val VIDEO_EXTENSIONS = setOf("mp4", "m4v", "mov", "webm", "mkv", "flv", "m3u8", "mpd")

internal val AUDIO_EXTENSIONS = setOf("m4a", "mp3", "aac", "wav", "ogg")

/** Mime types whose extension is not their subtype. */
private val TYPE_EXTENSIONS = mapOf(
    "video/quicktime" to "mov",
    "video/x-matroska" to "mkv",
    "video/x-flv" to "flv",
    "audio/mpeg" to "mp3",
    "audio/mp4" to "m4a",
    "audio/x-wav" to "wav",
)

private val TAG = Regex("<(video|audio|source|meta)\\b([^>]*)>", RegexOption.IGNORE_CASE)

private val ATTRIBUTE = Regex("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))")

private val TITLE = Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))

private val MEDIA_META = setOf("og:video", "og:video:url", "og:video:secure_url", "og:audio")

/** The lower-case extension of the URL's last path segment, or "". */
internal fun extensionOf(url: String): String =
    fileNameOf(url).substringAfterLast('.', "").lowercase()

internal fun fileNameOf(url: String): String =
    runCatching { URL(url).path }.getOrDefault(url).substringAfterLast('/')

/** The extension a video or audio Content-Type names, or "". */
internal fun extensionOfType(contentType: String): String {
    val type = contentType.substringBefore(';').trim()
    if (!type.startsWith("video/") && !type.startsWith("audio/")) return ""
    return TYPE_EXTENSIONS[type] ?: type.substringAfter('/').takeIf { it in VIDEO_EXTENSIONS || it in AUDIO_EXTENSIONS }.orEmpty()
}

/** A video or audio Content-Type, or a media extension on anything but an HTML page. */
internal fun isMediaResponse(url: String, contentType: String): Boolean =
    contentType.startsWith("video/") || contentType.startsWith("audio/") ||
        (!contentType.startsWith("text/html") && extensionOf(url).let { it in VIDEO_EXTENSIONS || it in AUDIO_EXTENSIONS })

/** The one option of a media link: "MP4 · name.mp4", with its size when the server names it. */
internal fun mediaOption(url: String, contentType: String, length: Long): DownloadFormatOption {
    val extension = extensionOf(url).takeIf { it in VIDEO_EXTENSIONS || it in AUDIO_EXTENSIONS } ?: extensionOfType(contentType)
    val isAudio = contentType.startsWith("audio/") || extension in AUDIO_EXTENSIONS
    return DownloadFormatOption(
        selector = url,
        label = label(extension, isAudio, url),
        detail = if (length > 0L) length.toReadableSize() else "",
        extension = extension,
        isAudioOnly = isAudio,
    )
}

private fun label(extension: String, isAudio: Boolean, url: String): String =
    "${extension.uppercase().ifBlank { if (isAudio) "音频" else "视频" }} · ${fileNameOf(url).ifBlank { url }}"

/**
 * The media an HTML page names: video/audio src, source src (its type attribute tells audio from
 * video), and the og:video/og:audio meta tags, resolved against the page and without repeats. The
 * title is og:title or the page title; the thumbnail og:image or a video poster.
 */
internal fun parsePage(pageUrl: String, html: String): FormatResolveResult {
    val options = LinkedHashMap<String, DownloadFormatOption>()
    var ogTitle = ""
    var thumbnail = ""
    fun add(link: String, typeHint: String, isAudioTag: Boolean) {
        val url = resolve(pageUrl, link) ?: return
        if (url in options) return
        val extension = extensionOf(url).takeIf { it in VIDEO_EXTENSIONS || it in AUDIO_EXTENSIONS } ?: extensionOfType(typeHint)
        val isAudio = isAudioTag || typeHint.startsWith("audio/") || extension in AUDIO_EXTENSIONS
        options[url] = DownloadFormatOption(url, label(extension, isAudio, url), if (isAudio) "仅音频" else "视频", extension, isAudio)
    }
    for (tag in TAG.findAll(html)) {
        val attributes = ATTRIBUTE.findAll(tag.groupValues[2]).associate { match ->
            match.groupValues[1].lowercase() to
                (match.groups[2] ?: match.groups[3] ?: match.groups[4])!!.value.replace("&amp;", "&").trim()
        }
        val type = attributes["type"].orEmpty().lowercase()
        when (tag.groupValues[1].lowercase()) {
            "video" -> {
                attributes["src"]?.let { add(it, type, isAudioTag = false) }
                if (thumbnail.isBlank()) thumbnail = attributes["poster"]?.let { resolve(pageUrl, it) }.orEmpty()
            }
            "audio" -> attributes["src"]?.let { add(it, type, isAudioTag = true) }
            "source" -> attributes["src"]?.let { add(it, type, isAudioTag = false) }
            "meta" -> {
                val property = (attributes["property"] ?: attributes["name"]).orEmpty().lowercase()
                val content = attributes["content"].orEmpty()
                when (property) {
                    in MEDIA_META -> add(content, "", isAudioTag = property == "og:audio")
                    "og:title" -> ogTitle = content
                    "og:image" -> resolve(pageUrl, content)?.let { thumbnail = it }
                }
            }
        }
    }
    val title = ogTitle.ifBlank { TITLE.find(html)?.groupValues?.get(1)?.trim().orEmpty() }
    return FormatResolveResult(title, options.values.toList(), thumbnail)
}

/** An http(s) link resolved against the page; blob:, data: and the like give null. */
private fun resolve(pageUrl: String, link: String): String? {
    if (link.isBlank()) return null
    val url = runCatching { URL(URL(pageUrl), link) }.getOrNull() ?: return null
    return url.toString().takeIf { url.protocol == "http" || url.protocol == "https" }
}
