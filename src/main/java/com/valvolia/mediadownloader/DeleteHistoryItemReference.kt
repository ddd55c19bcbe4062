package com.valvolia.mediadownloader

/**
 * The string argument goes straight to deleteHistoryItemAndFile.
 */
private class DeleteHistoryItemReference(private val viewModel: MediaDownloaderViewModel) : (String) -> Unit {
    override fun invoke(input: String) {
        viewModel.deleteHistoryItemAndFile(input)
    }
}
