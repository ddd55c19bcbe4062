/*
 * Flips the shared delete-files flag on each call, so two calls restore it.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

internal class BatchDeleteToggleAction(
    private val deleteFilesState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        deleteFilesState.value = !deleteFilesState.value
    }
}
