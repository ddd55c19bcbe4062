/*
 * Callback that forwards a task to the view model's openSourceLink.
 */
package com.valvolia.mediadownloader

private class OpenSourceLinkReference(private val viewModel: MediaDownloaderViewModel) : (DownloadTask) -> Unit {
    override fun invoke(task: DownloadTask) {
        viewModel.openSourceLink(task)
    }
}
