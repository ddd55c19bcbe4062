package com.valvolia.mediadownloader

// Empty callback function
private object EmptyCallback : () -> Unit {
    /**
     * This is one shared instance, and calling it has no effect.
     */
    override fun invoke() {
        // No-op callback
    }
}
