/*
 * Adapts the view model's closePlayer call to a no-argument function value.
 */
package com.valvolia.mediadownloader

internal class ClosePlayerAction(private val viewModel: MediaDownloaderViewModel) : () -> Unit {
    override fun invoke() = viewModel.closePlayer()
}
