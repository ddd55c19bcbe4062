/*
 * Zero-argument callback that hands its stored option to onSelect each time it is invoked.
 */
package com.valvolia.mediadownloader

import com.valvolia.mediadownloader.engine.DownloadFormatOption

internal class HomeUiFormatOptionSelect(private val onSelect: (DownloadFormatOption) -> Unit, private val option: DownloadFormatOption) : () -> Unit {
    override fun invoke() = onSelect(option)
}
