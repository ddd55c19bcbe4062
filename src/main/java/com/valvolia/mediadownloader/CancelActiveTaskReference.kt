/*
 * Wraps one view model as a no-argument callback that cancels its active task.
 */
package com.valvolia.mediadownloader

private class CancelActiveTaskReference(private val viewModel: MediaDownloaderViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cancelActiveTask()
    }
}
