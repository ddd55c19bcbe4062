/*
 * Coarse task states; defaultStage maps each one to a stage.
 */
package com.valvolia.mediadownloader

enum class DownloadStatus {
    Queued,
    Downloading,
    Processing,
    Completed,
    Failed,
    Cancelled
}
