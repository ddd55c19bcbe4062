/*
 * Turns an engine progress snapshot into one line of text made of percent, bytes done, optional
 * total and optional speed, using formatBytes to scale each byte count to binary units.
 */
package com.valvolia.mediadownloader

import com.valvolia.mediadownloader.engine.EngineProgress

internal object DownloadProgressText {
    fun format(progress: EngineProgress): String {
        // The byte ratio is used only while downloaded bytes are below a positive total, so 512 of
        // 1024 gives 0.5. Otherwise the engine's own progress fraction is used.
        val fraction = if (
            progress.totalBytes > 0L &&
            progress.downloadedBytes in 0 until progress.totalBytes
        ) {
            progress.downloadedBytes.toFloat() / progress.totalBytes
        } else {
            progress.progress
        }

        // Clamped to 0..99, so this text never shows 100%; a fraction of 0.5 gives 50.
        val percent = (fraction * 100f).toInt().coerceIn(0, 99)
        val downloaded = formatBytes(progress.downloadedBytes)
        val total = if (progress.totalBytes <= 0L) "" else " / ${formatBytes(progress.totalBytes)}"
        val speed = if (progress.speedBytesPerSecond <= 0L) "" else " · ${formatBytes(progress.speedBytesPerSecond)}/s"
        return "$percent% · $downloaded$total$speed"
    }

    internal fun formatBytes(bytes: Long): String {
        if (bytes <= 0L) return "0 B"
        val units = listOf("B", "KB", "MB", "GB")
        var value = bytes.toDouble()
        var index = 0
        // Divides by 1024 until the value is below it or the unit reaches GB, so 1536 becomes 1.5
        // KB and larger sizes stay in GB.
        while (value >= 1024.0 && index < units.lastIndex) {
            value /= 1024.0
            index++
        }
        // Plain bytes print as a whole number, for example 512 B.
        return if (index == 0) {
            "${bytes} ${units[index]}"
        } else {
            "%.1f %s".format(value, units[index])
        }
    }
}
