/*
 * Zero-argument callback that, when invoked, passes its stored option to onSelect.
 */
package com.valvolia.mediadownloader

import com.valvolia.mediadownloader.engine.DownloadFormatOption

private class HomeUiFormatOptionRadioSelect(private val onSelect: (DownloadFormatOption) -> Unit, private val option: DownloadFormatOption) : () -> Unit {
    override fun invoke() = onSelect(option)
}
