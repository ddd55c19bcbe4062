/*
 * Gives the leaving sub-page's end offset: its full width, so it ends just past the right edge.
 */
package com.valvolia.mediadownloader

internal object SettingsScreenBackSlideOut : (Int) -> Int {
    override fun invoke(width: Int): Int = width
}
