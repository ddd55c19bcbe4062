/*
 * Finer task steps than DownloadStatus, adding waits for format resolution, format choice and
 * media capture.
 */
package com.valvolia.mediadownloader

enum class DownloadStage {
    ResolvingFormats,
    AwaitingFormatSelection,
    AwaitingMediaCapture,
    Queued,
    Downloading,
    Validating,
    Completed,
    Failed,
    Cancelled
}
