package com.valvolia.mediadownloader.engine

import java.io.File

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

// SKELETON: helper-2 replaces the bodies below.
class DownloadEngine(private val timeoutMs: () -> Int = { 30_000 }) {
    val version: String = "1.0"

    suspend fun resolveFormats(
        url: String,
        cookieHeader: String,
        refererHeader: String,
        videoFormat: String,
        audioFormatPreferred: String,
        audioQuality: String,
    ): FormatResolveResult = FormatResolveResult(url, emptyList())

    /** Streams the link into target; returns the bytes written. */
    fun download(
        url: String,
        target: File,
        cookieHeader: String,
        refererHeader: String,
        isCancelled: () -> Boolean,
        onProgress: (EngineProgress) -> Unit,
    ): Long = 0L
}
