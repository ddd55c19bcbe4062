/*
 * Records the measured sheet height in pixels whenever its size changes; drag steps use it as the
 * maximum offset.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

internal class SheetHeightChangeCallback(
    private val sheetHeightPx: MutableState<Float>,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        setSheetHeightPx(sheetHeightPx, size.height.toFloat())
    }
}
