package com.valvolia.mediadownloader

/**
 * In milliseconds, this is 800 ms longer than the data-load delay below.
 */
private const val ENGINE_VERSION_STARTUP_DELAY_MS = 3000L

private const val STARTUP_DATA_LOAD_DELAY_MS = 2200L
