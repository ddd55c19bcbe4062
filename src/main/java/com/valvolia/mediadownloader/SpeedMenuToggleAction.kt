package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

internal class SpeedMenuToggleAction(
    private val speedMenuExpandedDelegate: MutableState<Boolean>,
    private val controlsVisibleDelegate: MutableState<Boolean>,
) : (Boolean) -> Unit {
    /**
     * Opening or closing the menu both count as interaction, so the controls stay visible.
     */
    override fun invoke(value: Boolean) {
        speedMenuExpandedDelegate.value = value
        controlsVisibleDelegate.value = true
    }
}
