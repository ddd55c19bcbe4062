/*
 * Passes the dialog's current draft location to onSave, read at the moment of the call so the
 * latest edit is saved.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

internal class StorageLocationDialogSave(
    private val onSave: (StorageLocation) -> Unit,
    private val draft: MutableState<StorageLocation>
) : () -> Unit {
    override fun invoke() {
        onSave(draft.value)
    }
}
