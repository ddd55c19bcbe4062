/*
 * Binds a view model and task into a no-argument action that opens the task's share menu.
 */
package com.valvolia.mediadownloader

internal class OpenShareMenuAction(
    private val viewModel: MediaDownloaderViewModel,
    private val task: DownloadTask,
) : () -> Unit {
    override fun invoke() = viewModel.openShareMenu(task)
}
