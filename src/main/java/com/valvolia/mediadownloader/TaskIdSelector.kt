/*
 * Function object that maps a download task to its id.
 */
package com.valvolia.mediadownloader

internal object TaskIdSelector : (DownloadTask) -> String {
    override fun invoke(task: DownloadTask): String = task.id
}
