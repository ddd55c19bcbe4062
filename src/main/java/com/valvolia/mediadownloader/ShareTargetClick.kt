/*
 * Click action that dismisses first, then hands its stored share target to the callback.
 */
package com.valvolia.mediadownloader

internal class ShareTargetClick(
    private val executeDismiss: () -> Unit,
    private val onTarget: (ShareTarget) -> Unit,
    private val target: ShareTarget,
) : () -> Unit {
    override fun invoke() {
        executeDismiss()
        onTarget(target)
    }
}
