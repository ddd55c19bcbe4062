/*
 * A singleton no-argument callback that does nothing when invoked.
 */
package com.valvolia.mediadownloader

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
