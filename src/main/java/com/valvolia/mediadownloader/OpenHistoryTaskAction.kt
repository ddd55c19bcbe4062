package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

private class OpenHistoryTaskAction(
    private val viewModel: MediaDownloaderViewModel,
    private val playerTransitionSource: MutableState<PlayerTransitionSource>
) : (DownloadTask) -> Unit {
    override fun invoke(task: DownloadTask) {
        // The transition source is set before openPlayer runs, so it is already current.
        playerTransitionSource.value = PlayerTransitionSource.History
        viewModel.openPlayer(task)
    }
}
