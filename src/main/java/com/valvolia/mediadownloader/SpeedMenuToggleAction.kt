/*
 * Opens or closes the speed menu to the given value and keeps the controls visible while the menu
 * is used.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

internal class SpeedMenuToggleAction(
    private val speedMenuExpanded: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        speedMenuExpanded.value = value
        controlsVisible.value = true
    }
}
