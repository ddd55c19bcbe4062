package com.valvolia.mediadownloader

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

// Disposable effect result that restores the previous system bar colors and appearance
internal class LaunchOverlayDisposable(
    private val previousStatusBarColor: Int?,
    private val previousNavigationBarColor: Int?,
    private val previousLightStatusBars: Boolean?,
    private val previousLightNavigationBars: Boolean?,
    private val window: Window,
    private val controller: WindowInsetsControllerCompat
) : DisposableEffectResult {
    /**
     * Each saved value is restored on its own. A null means nothing was saved, so that property
     * keeps its current value. The colors go to the window and the light-bar flags go to the
     * controller.
     */
    override fun dispose() {
        // Restore status bar color if one was saved
        previousStatusBarColor?.let { window.statusBarColor = it }
        // Restore navigation bar color if one was saved
        previousNavigationBarColor?.let { window.navigationBarColor = it }
        // Restore status bar appearance if one was saved
        previousLightStatusBars?.let { controller.isAppearanceLightStatusBars = it }
        // Restore navigation bar appearance if one was saved
        previousLightNavigationBars?.let { controller.isAppearanceLightNavigationBars = it }
    }
}
