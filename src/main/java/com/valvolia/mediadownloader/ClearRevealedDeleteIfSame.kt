/*
 * Callable that hides the revealed delete action only when this task is the one showing it.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

internal class ClearRevealedDeleteIfSame(
    private val task: DownloadTask,
    private val revealedDeleteTaskId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (revealedDeleteTaskId.value == task.id) revealedDeleteTaskId.value = null
    }
}
