/*
 * Writes the given boolean into the seeking flag, which SeekAction clears again once a seek
 * completes.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

internal class SeekingChangedAction(
    private val isSeeking: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        isSeeking.value = value
    }
}
