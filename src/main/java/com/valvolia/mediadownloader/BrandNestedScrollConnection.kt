/*
 * Feeds each pre-scroll delta into a shared brand collapse value held in a MutableFloatState, and
 * passes the new value and the range on through updateActiveBrandCollapse.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

internal class BrandNestedScrollConnection(
    private val activeBrandCollapsePx: MutableFloatState,
    private val brandCollapseRangePx: Float,
) : NestedScrollConnection {
    // Tracks the brand header collapse without consuming any of the scroll.
    override fun onPreScroll(
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        // A negative y (content moving up) raises the collapse: 30 px with y = -25 and a 48 px
        // range gives 55, which is clamped to 48.
        val nextCollapse = (activeBrandCollapsePx.floatValue - available.y)
            .coerceIn(0f, brandCollapseRangePx)
        updateActiveBrandCollapse(
            brandCollapseRangePx = brandCollapseRangePx,
            activeBrandCollapsePx = activeBrandCollapsePx,
            nextCollapse = nextCollapse,
        )
        return Offset.Zero
    }
}
