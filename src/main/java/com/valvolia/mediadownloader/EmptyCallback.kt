package com.valvolia.mediadownloader

import kotlin.jvm.functions.Function0

// Empty callback function
private object EmptyCallback : Function0<Unit> {
    /**
     * This is one shared instance, and calling it has no effect.
     */
    override fun invoke() {
        // No-op callback
    }
}
