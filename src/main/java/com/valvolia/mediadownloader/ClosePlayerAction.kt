package com.valvolia.mediadownloader

/**
 * Each call closes the player through the view model it holds.
 */
private class ClosePlayerAction(private val viewModel: MediaDownloaderViewModel) : () -> Unit {
    override fun invoke() = viewModel.closePlayer()
}
