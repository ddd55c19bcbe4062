package com.valvolia.mediadownloader

// Returns half of the given height
private object HalfHeight : (Int) -> Int {
    /**
     * Integer division drops the remainder, so 7 gives 3 and -7 gives -3.
     */
    override fun invoke(height: Int): Int = height / 2
}
