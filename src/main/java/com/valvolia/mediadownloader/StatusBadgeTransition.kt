/*
 * Animates a download status badge when its status changes. The new badge fades in over 140 ms
 * while growing from 82% of its size over 180 ms. The old badge fades out over 110 ms while
 * shrinking to 82% over 130 ms. The status values are never read, so every change uses the same
 * motion.
 */
package com.valvolia.mediadownloader

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

internal object StatusBadgeTransition : (AnimatedContentTransitionScope<DownloadStatus>) -> ContentTransform {
    override fun invoke(scope: AnimatedContentTransitionScope<DownloadStatus>): ContentTransform {
        return (
            fadeIn(animationSpec = tween(140)) +
                scaleIn(animationSpec = tween(180), initialScale = 0.82f)
            ) togetherWith (
            fadeOut(animationSpec = tween(110)) +
                scaleOut(animationSpec = tween(130), targetScale = 0.82f)
            )
    }
}
