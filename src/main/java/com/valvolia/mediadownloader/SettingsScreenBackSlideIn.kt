/*
 * Gives the main page's start offset when returning: a fifth of the width to the left, so 1000 px
 * gives -200.
 */
package com.valvolia.mediadownloader

internal object SettingsScreenBackSlideIn : (Int) -> Int {
    override fun invoke(width: Int): Int = -width / 5
}
