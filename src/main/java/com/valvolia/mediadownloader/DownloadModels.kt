package com.valvolia.mediadownloader

/**
 * Each status maps to one stage, and Processing is shown as Validating.
 */
fun DownloadStatus.defaultStage(): DownloadStage = when (this) {
    DownloadStatus.Queued -> DownloadStage.Queued
    DownloadStatus.Downloading -> DownloadStage.Downloading
    DownloadStatus.Processing -> DownloadStage.Validating
    DownloadStatus.Completed -> DownloadStage.Completed
    DownloadStatus.Failed -> DownloadStage.Failed
    DownloadStatus.Cancelled -> DownloadStage.Cancelled
}
