/*
 * Switches the settings screen to the network preference page; any target other than Main makes
 * the transition slide forward.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

internal class SettingsScreenOpenNetworkPreference(
    private val activePage: MutableState<SettingsSubPage>
) : () -> Unit {
    override fun invoke() {
        activePage.value = SettingsSubPage.NetworkPreference
    }
}
