/*
 * Returns the settings screen to the main page; targeting Main makes the transition play the back
 * slide.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

internal class SettingsScreenCloseStorage(
    private val activePage: MutableState<SettingsSubPage>
) : () -> Unit {
    override fun invoke() {
        activePage.value = SettingsSubPage.Main
    }
}
