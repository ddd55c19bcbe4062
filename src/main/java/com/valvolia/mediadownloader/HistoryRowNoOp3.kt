/*
 * A handler that does nothing, visible only within this file.
 */
package com.valvolia.mediadownloader

private object HistoryRowNoOp3 : () -> Unit {
    override fun invoke() = Unit
}
