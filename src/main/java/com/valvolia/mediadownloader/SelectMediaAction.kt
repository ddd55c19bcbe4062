/*
 * When invoked, sets the manual-selection flag to true and stores the media URL given at
 * construction as the selected one.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

internal class SelectMediaAction(
    private val mediaUrl: String,
    private val manuallySelectedMedia: MutableState<Boolean>,
    private val selectedMediaUrl: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        manuallySelectedMedia.value = true
        selectedMediaUrl.value = mediaUrl
    }
}
