/*
 * A second singleton Int function that returns its argument unchanged.
 */
package com.valvolia.mediadownloader

internal object IdentityIntFunctionTwo : (Int) -> Int {
    override fun invoke(value: Int): Int = value
}
