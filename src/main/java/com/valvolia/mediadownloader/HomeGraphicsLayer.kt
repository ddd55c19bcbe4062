/*
 * Places the home page from the same fraction, at rest when the fraction is 0.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlin.math.abs

private class HomeGraphicsLayer(private val selectedIndexFraction: State<Float>) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        val homeOffsetFraction = 0f - selectedIndexFraction.value
        graphicsLayer.translationX = graphicsLayer.size.width * homeOffsetFraction
        // Fraction 1 gives offset -1, so the page sits one full width left at alpha 0. Values past
        // 1 keep alpha clamped at 0.
        graphicsLayer.alpha = (1f - abs(homeOffsetFraction)).coerceIn(0f, 1f)
    }
}
