/*
 * Resets back-swipe state on cancel: the edge flag drops to false and the accumulated distance
 * returns to zero.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class PlayerBackSwipeCancel(private val edgeDragActive: MutableState<Boolean>, private val edgeDragDistance: MutableFloatState) :
    () -> Unit {
    override fun invoke() {
        edgeDragActive.value = false
        edgeDragDistance.floatValue = 0f
    }
}
