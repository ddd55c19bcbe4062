/*
 * A single shared click handler that ignores every click.
 */
package com.valvolia.mediadownloader

internal object HistoryRowClickNoOp : () -> Unit {
    override fun invoke() = Unit
}
