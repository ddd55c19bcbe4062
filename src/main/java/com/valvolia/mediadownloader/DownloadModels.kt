/*
 * Defines the download record and the mapping from coarse status to finer stage. A task built with
 * only a status gets a matching stage, because the stage parameter's default reads the status
 * argument declared before it.
 */
package com.valvolia.mediadownloader

import com.valvolia.mediadownloader.engine.DownloadFormatOption

/**
 * The when covers all six statuses with no else branch, so a new status will not compile until it
 * is mapped here.
 */
fun DownloadStatus.defaultStage(): DownloadStage = when (this) {
    DownloadStatus.Queued -> DownloadStage.Queued
    DownloadStatus.Downloading -> DownloadStage.Downloading
    // Processing is the only status whose stage has a different name: it maps to Validating.
    DownloadStatus.Processing -> DownloadStage.Validating
    DownloadStatus.Completed -> DownloadStage.Completed
    DownloadStatus.Failed -> DownloadStage.Failed
    DownloadStatus.Cancelled -> DownloadStage.Cancelled
}

/**
 * One download, from the pasted link to the finished file. The service contract carries the same
 * fields between the view model and DownloadService.
 */
data class DownloadTask(
    val id: String,
    val title: String,
    val sourceUrl: String,
    val filePath: String = "",
    val status: DownloadStatus = DownloadStatus.Queued,
    val stage: DownloadStage = status.defaultStage(),
    val progress: Float = 0f,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val speedBytesPerSecond: Long = 0L,
    val message: String = "",
    val formatSelector: String = "",
    val formatLabel: String = "",
    val formatOptions: List<DownloadFormatOption> = emptyList(),
    val thumbnailUrl: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val error: String? = null,
    val exportedPath: String = "",
    val playbackPositionMs: Long = 0L,
)
