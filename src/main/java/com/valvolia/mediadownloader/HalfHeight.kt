package com.valvolia.mediadownloader

import kotlin.jvm.functions.Function1

// Returns half of the given height
private object HalfHeight : Function1<Int, Int> {
    /**
     * Integer division drops the remainder, so 7 gives 3 and -7 gives -3.
     */
    override fun invoke(height: Int): Int = height / 2
}
