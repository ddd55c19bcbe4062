/*
 * Forwards a chosen storage location to the view model as the new default.
 */
package com.valvolia.mediadownloader

internal class SettingsScreenUpdateStorageLocation(
    private val viewModel: MediaDownloaderViewModel
) : (StorageLocation) -> Unit {
    override fun invoke(location: StorageLocation) {
        viewModel.updateDefaultStorageLocation(location)
    }
}
