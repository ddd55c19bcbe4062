/*
 * Switches the settings screen to the supported sites page; any target other than Main makes the
 * transition slide forward.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

internal class SettingsScreenOpenSupportedSites(
    private val activePage: MutableState<SettingsSubPage>
) : () -> Unit {
    override fun invoke() {
        activePage.value = SettingsSubPage.SupportedSites
    }
}
