/*
 * Adds each horizontal drag delta to the shared distance, but only while the start handler has
 * flagged the drag as an edge drag. Other drags are ignored.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

internal class PlayerBackSwipeDrag(private val edgeDragActive: MutableState<Boolean>, private val edgeDragDistance: MutableFloatState) :
    (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        if (edgeDragActive.value) edgeDragDistance.floatValue += dragAmount
    }
}
