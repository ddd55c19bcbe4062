package com.valvolia.mediadownloader

// Returns half of the given height
private object HalfHeightSecond : (Int) -> Int {
    /**
     * Odd heights lose the remainder, so 101 becomes 50, not 50.5.
     */
    override fun invoke(height: Int): Int = height / 2
}
