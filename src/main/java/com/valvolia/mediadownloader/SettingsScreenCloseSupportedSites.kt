package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

/**
 * Same effect as SettingsScreenCloseStorage: Main selects the back slide.
 */
internal class SettingsScreenCloseSupportedSites(
    private val activePage: MutableState<SettingsSubPage>
) : () -> Unit {
    override fun invoke() {
        activePage.value = SettingsSubPage.Main
    }
}
