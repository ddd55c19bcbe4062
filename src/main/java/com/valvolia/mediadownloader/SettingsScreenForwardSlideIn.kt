/*
 * Gives an opening sub-page's start offset: its full width, so it starts just past the right edge.
 */
package com.valvolia.mediadownloader

internal object SettingsScreenForwardSlideIn : (Int) -> Int {
    override fun invoke(width: Int): Int = width
}
