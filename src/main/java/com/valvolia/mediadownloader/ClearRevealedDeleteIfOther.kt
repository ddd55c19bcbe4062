/*
 * Callable that hides another row's revealed delete action and leaves this task's own reveal in
 * place.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

internal class ClearRevealedDeleteIfOther(
    private val task: DownloadTask,
    private val revealedDeleteTaskId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (revealedDeleteTaskId.value != task.id) revealedDeleteTaskId.value = null
    }
}
