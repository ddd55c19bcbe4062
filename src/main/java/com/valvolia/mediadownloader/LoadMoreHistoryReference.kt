/*
 * Callback that asks the view model to load more history entries.
 */
package com.valvolia.mediadownloader

private class LoadMoreHistoryReference(private val viewModel: MediaDownloaderViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadMoreHistory()
    }
}
