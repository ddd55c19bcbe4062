package com.valvolia.mediadownloader

// Empty callback taking a Long value
private object EmptyLongCallback : (Long) -> Unit {
    /**
     * Every value is ignored, including zero and negatives.
     */
    override fun invoke(value: Long) {
        // No-op callback
    }
}
