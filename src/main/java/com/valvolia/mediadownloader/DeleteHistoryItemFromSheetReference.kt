/*
 * Adapts a string argument into the view model's deleteTask call, as a callback.
 */
package com.valvolia.mediadownloader

private class DeleteHistoryItemFromSheetReference(private val viewModel: MediaDownloaderViewModel) : (String) -> Unit {
    override fun invoke(input: String) {
        viewModel.deleteTask(input)
    }
}
