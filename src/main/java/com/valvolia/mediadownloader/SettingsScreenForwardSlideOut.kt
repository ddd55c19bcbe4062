/*
 * Shifts the main page left by a fifth of the width as a sub-page opens, so 1000 px gives -200.
 */
package com.valvolia.mediadownloader

internal object SettingsScreenForwardSlideOut : (Int) -> Int {
    override fun invoke(width: Int): Int = -width / 5
}
