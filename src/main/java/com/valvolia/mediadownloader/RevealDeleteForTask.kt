/*
 * Callable that marks this task as the one with its delete action revealed, replacing any other
 * task.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

internal class RevealDeleteForTask(
    private val task: DownloadTask,
    private val revealedDeleteTaskId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        revealedDeleteTaskId.value = task.id
    }
}
