/*
 * Callback that asks the view model to retry the given task.
 */
package com.valvolia.mediadownloader

private class RetryTaskReference(private val viewModel: MediaDownloaderViewModel) : (DownloadTask) -> Unit {
    override fun invoke(task: DownloadTask) {
        viewModel.retryTask(task)
    }
}
