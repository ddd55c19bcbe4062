package com.valvolia.mediadownloader

import kotlin.jvm.functions.Function1

// Returns half of the given height
private object HalfHeightSecond : Function1<Int, Int> {
    /**
     * Odd heights lose the remainder, so 101 becomes 50, not 50.5.
     */
    override fun invoke(height: Int): Int = height / 2
}
