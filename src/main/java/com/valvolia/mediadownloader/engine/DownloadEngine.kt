package com.valvolia.mediadownloader.engine

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

/**
 * One choice of the format sheet. The selector is the media link to download.
 */
data class DownloadFormatOption(
    val selector: String,
    val label: String,
    val detail: String = "",
    val extension: String = "",
    val isAudioOnly: Boolean = false,
)

/** What a link offers; no options means the page needs media capture. */
data class FormatResolveResult(
    val title: String,
    val options: List<DownloadFormatOption>,
    val thumbnailUrl: String = "",
)

data class EngineProgress(
    val progress: Float,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val speedBytesPerSecond: Long,
)

/** A mobile browser's user agent, so sites serve the page a phone's browser gets. */
private const val USER_AGENT =
    "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"

private const val PROGRESS_INTERVAL_NANOS = 200_000_000L

/**
 * The app's own downloader over HttpURLConnection: every request carries the Cookie and Referer it
 * is given (when not blank) and a browser user agent, with the timeouts the settings name.
 */
class DownloadEngine(private val timeoutMs: () -> Int = { 30_000 }) {
    val version: String = "1.0.0"

    /**
     * A link whose response is a media file gives that one file; an HTML page gives the media its
     * tags name (none: the page needs media capture). Options follow the preferences: with
     * audioQuality "low" audio-only options come first, otherwise ("high") video options do; within
     * each group the options in the preferred extension (videoFormat for video,
     * audioFormatPreferred for audio) lead, the rest keep page order.
     */
    suspend fun resolveFormats(
        url: String,
        cookieHeader: String,
        refererHeader: String,
        videoFormat: String,
        audioFormatPreferred: String,
        audioQuality: String,
    ): FormatResolveResult = withContext(Dispatchers.IO) {
        val connection = open(url, cookieHeader, refererHeader)
        try {
            // The final URL after redirects is the one to download and to resolve page links against.
            val finalUrl = connection.url.toString()
            val contentType = connection.contentType.orEmpty().lowercase()
            val result = if (isMediaResponse(finalUrl, contentType)) {
                FormatResolveResult(
                    title = fileNameOf(finalUrl),
                    options = listOf(mediaOption(finalUrl, contentType, connection.contentLengthLong)),
                )
            } else {
                val charset = runCatching { Charset.forName(contentType.substringAfter("charset=", "utf-8").trim()) }
                    .getOrDefault(Charsets.UTF_8)
                parsePage(finalUrl, connection.inputStream.use { String(it.readBytes(), charset) })
            }
            result.copy(options = orderByPreference(result.options, videoFormat, audioFormatPreferred, audioQuality))
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The extension of the file a media link gives: the media extension its path names, else the
     * one its Content-Type names (asked with a request dropped after the headers), else "mp4".
     */
    fun mediaExtension(url: String, cookieHeader: String, refererHeader: String): String {
        extensionOf(url).takeIf { it in VIDEO_EXTENSIONS || it in AUDIO_EXTENSIONS }?.let { return it }
        val connection = open(url, cookieHeader, refererHeader)
        return try {
            extensionOfType(connection.contentType.orEmpty().lowercase()).ifBlank { "mp4" }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Streams the link into target; returns the bytes written. Progress is reported at most every
     * 200 ms and once at the end. isCancelled is asked between chunks: a cancel throws
     * CancellationException. On any failure, cancel included, the partial file is deleted.
     */
    fun download(
        url: String,
        target: File,
        cookieHeader: String,
        refererHeader: String,
        isCancelled: () -> Boolean,
        onProgress: (EngineProgress) -> Unit,
    ): Long {
        target.parentFile?.mkdirs()
        try {
            val connection = open(url, cookieHeader, refererHeader)
            try {
                val total = connection.contentLengthLong.coerceAtLeast(0L)
                val started = System.nanoTime()
                var lastReport = started
                var written = 0L
                fun report(fraction: Float) {
                    val elapsed = (System.nanoTime() - started).coerceAtLeast(1L)
                    onProgress(EngineProgress(fraction, written, total, written * 1_000_000_000L / elapsed))
                }
                connection.inputStream.use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            if (isCancelled()) throw CancellationException("下载已取消")
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            written += read
                            if (System.nanoTime() - lastReport >= PROGRESS_INTERVAL_NANOS) {
                                lastReport = System.nanoTime()
                                report(if (total > 0L) written.toFloat() / total else 0f)
                            }
                        }
                    }
                }
                report(1f)
                return written
            } finally {
                connection.disconnect()
            }
        } catch (error: Throwable) {
            target.delete()
            throw error
        }
    }

    /** Opens a GET with the engine's headers; a status of 400 or more is an IOException naming it. */
    private fun open(url: String, cookieHeader: String, refererHeader: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = timeoutMs()
        connection.readTimeout = timeoutMs()
        connection.setRequestProperty("User-Agent", USER_AGENT)
        if (cookieHeader.isNotBlank()) connection.setRequestProperty("Cookie", cookieHeader)
        if (refererHeader.isNotBlank()) connection.setRequestProperty("Referer", refererHeader)
        val status = try {
            connection.responseCode
        } catch (error: IOException) {
            connection.disconnect()
            throw error
        }
        if (status >= 400) {
            connection.disconnect()
            throw IOException("HTTP $status")
        }
        return connection
    }
}

/** Stable: groups by kind as audioQuality says, then the preferred extension first. */
internal fun orderByPreference(
    options: List<DownloadFormatOption>,
    videoFormat: String,
    audioFormatPreferred: String,
    audioQuality: String,
): List<DownloadFormatOption> = options.sortedWith(
    compareBy<DownloadFormatOption> { if (audioQuality == "low") !it.isAudioOnly else it.isAudioOnly }
        .thenBy { !it.extension.equals(if (it.isAudioOnly) audioFormatPreferred else videoFormat, ignoreCase = true) },
)
