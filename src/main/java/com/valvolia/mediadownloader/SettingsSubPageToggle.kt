/*
 * Writes the given flag into the shared state that marks whether a settings sub-page is open.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

private class SettingsSubPageToggle(
    private val isSettingsSubPageActive: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        isSettingsSubPageActive.value = enabled
    }
}
