/*
 * Places the history page from a shared selected-index fraction, which is read each time the layer
 * block runs, so the page follows the fraction as it changes.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlin.math.abs

private class HistoryGraphicsLayer(private val selectedIndexFraction: State<Float>) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        val historyOffsetFraction = 1f - selectedIndexFraction.value
        graphicsLayer.translationX = graphicsLayer.size.width * historyOffsetFraction
        // Fraction 0.5 gives offset 0.5, so the page sits half a width right at alpha 0.5.
        // Fraction 0 gives one full width and alpha 0.
        graphicsLayer.alpha = (1f - abs(historyOffsetFraction)).coerceIn(0f, 1f)
    }
}
