package com.valvolia.mediadownloader

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

// Launch overlay graphics layer that applies transformations
internal class LaunchOverlayGraphicsLayer(
    private val centralScale: Float,
    private val targetY: Float,
    private val backgroundAlpha: State<Float>,
    private val displayScale: State<Float>,
    private val positionProgress: State<Float>
) : (GraphicsLayerScope) -> Unit {
    /**
     * Translation grows linearly from 0 at progress 0 to the full targetY at progress 1.
     */
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Apply background alpha
        graphicsLayer.alpha = backgroundAlpha.value
        // Apply scale transformation based on display scale
        val scaleFactor = displayScale.value / centralScale
        // Scale is relative to centralScale, which must be nonzero. It is 1 when displayScale
        // equals centralScale; with centralScale 2 and displayScale 1 it is 0.5.
        graphicsLayer.scaleX = scaleFactor
        graphicsLayer.scaleY = scaleFactor
        // Apply vertical translation based on position progress
        graphicsLayer.translationY = targetY * positionProgress.value
    }
}
