/*
 * Chooses the animation for each settings page change. Moving to any sub-page slides that page in
 * from the right over the main page, while the main page drifts a fifth of the width to the left
 * and fades out. Returning to Main reverses this, with the sub-page sliding fully off to the
 * right. Each slide runs for 300 ms with FastOutSlowInEasing, and each fade runs for 300 ms.
 */
package com.valvolia.mediadownloader

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal object SettingsScreenTransition : (AnimatedContentTransitionScope<SettingsSubPage>) -> ContentTransform {
    override fun invoke(transitionScope: AnimatedContentTransitionScope<SettingsSubPage>): ContentTransform {
        // Only the target decides the direction, so a switch from one sub-page to another also
        // counts as forward and slides in from the right.
        val forward = transitionScope.targetState != SettingsSubPage.Main
        // Sub-pages are drawn above the main page; returning to main draws it beneath the leaving sub-page.
        return if (forward) {
            (
                slideInHorizontally(
                    animationSpec = tween(300, easing = FastOutSlowInEasing),
                    SettingsScreenForwardSlideIn
                )
                    togetherWith slideOutHorizontally(
                    animationSpec = tween(300, easing = FastOutSlowInEasing),
                    SettingsScreenForwardSlideOut
                ) + fadeOut(tween(300))
                ).also { it.targetContentZIndex = 1f }
        } else {
            (
                slideInHorizontally(
                    animationSpec = tween(300, easing = FastOutSlowInEasing),
                    SettingsScreenBackSlideIn
                ) + fadeIn(tween(300))
                    togetherWith slideOutHorizontally(
                    animationSpec = tween(300, easing = FastOutSlowInEasing),
                    SettingsScreenBackSlideOut
                )
                ).also { it.targetContentZIndex = -1f }
        }
    }
}
