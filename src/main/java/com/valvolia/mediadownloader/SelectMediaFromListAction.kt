/*
 * When invoked, marks the selection as manual and writes its constructor-supplied media URL into
 * the shared selected-URL state.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

internal class SelectMediaFromListAction(
    private val mediaUrl: String,
    private val manuallySelectedMedia: MutableState<Boolean>,
    private val selectedMediaUrl: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        manuallySelectedMedia.value = true
        selectedMediaUrl.value = mediaUrl
    }
}
