package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp

// Collapsing title scales down and slides left as the bar collapses
internal class CollapsingTitleGraphicsLayer(
    private val collapsePx: MutableFloatState, // Current collapse progress in pixels
    private val collapseRangePx: Float // Total collapse range in pixels
) : (GraphicsLayerScope) -> Unit {
    /**
     * Progress is clamped to 0..1, so scrolling past collapseRangePx holds the title at 0.88x and
     * 122dp left. collapseRangePx must be positive.
     */
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Calculate normalized progress (0 to 1)
        val progress = (collapsePx.floatValue / collapseRangePx).coerceIn(0f, 1f)
        // Scale title down from 1.0x to 0.88x
        val scale = 1f - 0.12f * progress
        // At half range the scale is 0.94 and the shift is 61dp.
        graphicsLayer.scaleX = scale
        graphicsLayer.scaleY = scale
        // Move title to the left as it collapses
        graphicsLayer.translationX = -with(graphicsLayer) { 122.dp.toPx() } * progress
    }
}
