package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

/**
 * Same effect as SettingsScreenBackToMain: Main selects the back slide.
 */
internal class SettingsScreenBackToMain4(
    private val activePage: MutableState<SettingsSubPage>
) : () -> Unit {
    override fun invoke() {
        activePage.value = SettingsSubPage.Main
    }
}
