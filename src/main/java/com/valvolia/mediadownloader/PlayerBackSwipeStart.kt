/*
 * Decides when a drag starts whether it is an edge drag, and zeroes the shared distance so earlier
 * drags never leak into this one.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PlayerBackSwipeStart(private val edgeWidthPx: Float, private val scope: PointerInputScope, private val edgeDragActive: MutableState<Boolean>, private val edgeDragDistance: MutableFloatState) :
    (Offset) -> Unit {
    override fun invoke(position: Offset) {
        // With a width of 1080 and edgeWidthPx of 48, an x of 48 or less, or 1032 or more, is
        // active; an x of 500 is not.
        edgeDragActive.value = position.x <= edgeWidthPx || position.x >= scope.size.width - edgeWidthPx
        edgeDragDistance.floatValue = 0f
    }
}
