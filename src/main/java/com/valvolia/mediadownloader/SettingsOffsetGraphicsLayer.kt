/*
 * Slides and fades the settings page from the shared selected-index fraction.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlin.math.abs

private class SettingsOffsetGraphicsLayer(
    private val selectedIndexFraction: State<Float>
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // At fraction 2 the offset is 0, so there is no shift and alpha is 1; at 1.5 it shifts
        // half a width right with alpha 0.5; at 1 alpha is 0.
        val settingsOffsetFraction = 2f - selectedIndexFraction.value
        graphicsLayer.translationX = graphicsLayer.size.width * settingsOffsetFraction
        graphicsLayer.alpha = (1f - abs(settingsOffsetFraction)).coerceIn(0f, 1f)
    }
}
