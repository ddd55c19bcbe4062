/*
 * No-argument callback that triggers the view model's submitUrl.
 */
package com.valvolia.mediadownloader

private class StartPrototypeDownloadReference(private val viewModel: MediaDownloaderViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.submitUrl()
    }
}
