package com.valvolia.mediadownloader

import android.view.HapticFeedbackConstants
import android.view.View

// Filter toggle click callback
internal class FilterToggleClick(
    private val view: View, // View for haptic feedback
    private val onFilterExpandedChange: (Boolean) -> Unit, // Callback to change filter state
    private val isFilterExpanded: Boolean // Current filter expanded state
) : () -> Unit {
    /**
     * isFilterExpanded is fixed when this object is built, so it toggles from that value. A new
     * instance is needed after each state change.
     */
    override fun invoke() {
        // Provide haptic feedback on toggle
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        // Toggle the filter expanded state
        onFilterExpandedChange(!isFilterExpanded)
    }
}
