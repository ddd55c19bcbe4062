package com.valvolia.mediadownloader

/**
 * The string argument goes straight to deleteTask.
 */
private class DeleteHistoryItemReference(private val viewModel: MediaDownloaderViewModel) : (String) -> Unit {
    override fun invoke(input: String) {
        viewModel.deleteTask(input)
    }
}
