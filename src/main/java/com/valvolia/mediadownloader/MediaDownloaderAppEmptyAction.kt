/*
 * Shared no-op callback that does nothing when invoked.
 */
package com.valvolia.mediadownloader

private object MediaDownloaderAppEmptyAction : () -> Unit {
    override fun invoke(): Unit = Unit
}
