/*
 * Converts the sheet's float pixel offset into a vertical IntOffset with x at 0, rounding to the
 * nearest pixel, so 12.6 becomes 13.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal class SheetOffsetToIntOffset(
    private val sheetOffsetPx: State<Float>,
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        return IntOffset(0, readSheetOffsetPx(sheetOffsetPx).roundToInt())
    }
}
