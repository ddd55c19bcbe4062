/*
 * Key function that returns null for every item passed in.
 */
package com.valvolia.mediadownloader

private object NullKeyFactory : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
