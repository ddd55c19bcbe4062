/*
 * Disposal handle for a DisposableEffect. It detaches the given lifecycle observer from its
 * owner's lifecycle when the effect leaves composition or restarts.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class PlayerLifecycleObserverDisposable(private val lifecycleOwner: LifecycleOwner, private val observer: LifecycleEventObserver) :
    DisposableEffectResult {
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
