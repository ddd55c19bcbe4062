package com.valvolia.mediadownloader

/**
 * Returns its argument unchanged, as one shared instance.
 */
internal object IdentityIntFunctionOne : (Int) -> Int {
    override fun invoke(it: Int): Int = it
}
