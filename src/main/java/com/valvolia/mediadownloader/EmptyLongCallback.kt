package com.valvolia.mediadownloader

import kotlin.jvm.functions.Function1

// Empty callback taking a Long value
private object EmptyLongCallback : Function1<Long, Unit> {
    /**
     * Every value is ignored, including zero and negatives.
     */
    override fun invoke(value: Long) {
        // No-op callback
    }
}
