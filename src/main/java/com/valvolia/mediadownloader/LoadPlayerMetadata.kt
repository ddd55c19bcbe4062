/*
 * Loads video metadata for a task from its id and file path.
 */
package com.valvolia.mediadownloader

import android.content.Context

internal fun loadPlayerMetadata(context: Context, task: DownloadTask): VideoMetadata {
    return loadVideoMetadata(context, task.id, task.filePath)
}
