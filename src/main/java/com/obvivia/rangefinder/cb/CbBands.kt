/*
 * CB signal bands by S-meter reading, and the 40 US CB channel frequencies.
 */
package com.obvivia.rangefinder.cb

import com.obvivia.rangefinder.core.CoverageBand

object CbBands {
    val all = listOf(
        CoverageBand("Strong", "S9+", -73.0, 0xFF2E7D32),
        CoverageBand("Good", "S7–S9", -85.0, 0xFF9CCC65),
        CoverageBand("Fair", "S5–S7", -97.0, 0xFFFFA726),
        CoverageBand("Weak", "S3–S5", -109.0, 0xFFE53935),
    )

    /** Channel 1 first; channel 23 lies above 24 and 25. */
    val channelFrequenciesMHz = listOf(
        26.965, 26.975, 26.985, 27.005, 27.015, 27.025, 27.035, 27.055, 27.065, 27.075,
        27.085, 27.105, 27.115, 27.125, 27.135, 27.155, 27.165, 27.175, 27.185, 27.205,
        27.215, 27.225, 27.255, 27.235, 27.245, 27.265, 27.275, 27.285, 27.295, 27.305,
        27.315, 27.325, 27.335, 27.345, 27.355, 27.365, 27.375, 27.385, 27.395, 27.405,
    )
}
