package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

private class OpenActiveTaskAction(
    private val viewModel: MediaDownloaderViewModel,
    private val playerTransitionSource: MutableState<PlayerTransitionSource>
) : (DownloadTask) -> Unit {
    override fun invoke(task: DownloadTask) {
        // The transition source is set before openPlayer runs, so it is already current.
        playerTransitionSource.value = PlayerTransitionSource.ActiveTask
        viewModel.openPlayer(task)
    }
}
