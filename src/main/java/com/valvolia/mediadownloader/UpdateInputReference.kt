/*
 * Forwards each string it receives to the view model's onUrlChange.
 */
package com.valvolia.mediadownloader

private class UpdateInputReference(private val viewModel: MediaDownloaderViewModel) : (String) -> Unit {
    override fun invoke(input: String) {
        viewModel.onUrlChange(input)
    }
}
