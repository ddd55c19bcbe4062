/*
 * A dispose result that does nothing, for effects with nothing to clean up.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.DisposableEffectResult

private class NoopDisposableEffectResult : DisposableEffectResult {
    override fun dispose() = Unit
}
