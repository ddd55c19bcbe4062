/*
 * Opens the player for a history task picked from the sheet, and sets History as the transition
 * source before the player opens.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

private class OpenHistoryTaskFromSheetAction(
    private val viewModel: MediaDownloaderViewModel,
    private val playerTransitionSource: MutableState<PlayerTransitionSource>
) : (DownloadTask) -> Unit {
    override fun invoke(task: DownloadTask) {
        playerTransitionSource.value = PlayerTransitionSource.History
        viewModel.openPlayer(task)
    }
}
