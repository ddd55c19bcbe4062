package com.valvolia.mediadownloader

/**
 * Forwards the task to the view model to open the share menu.
 */
private class OpenShareMenuReference(private val viewModel: MediaDownloaderViewModel) : (DownloadTask) -> Unit {
    override fun invoke(task: DownloadTask) {
        viewModel.openShareMenu(task)
    }
}
