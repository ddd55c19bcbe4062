/*
 * Disposal result whose dispose does nothing, for effects with nothing to release.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.DisposableEffectResult

internal class PlayerNoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
