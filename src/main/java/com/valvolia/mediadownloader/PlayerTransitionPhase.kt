/*
 * Four ordered phases of the player's transition: Idle, Entering, Open and Exiting.
 */
package com.valvolia.mediadownloader

enum class PlayerTransitionPhase {
    Idle,
    Entering,
    Open,
    Exiting
}
