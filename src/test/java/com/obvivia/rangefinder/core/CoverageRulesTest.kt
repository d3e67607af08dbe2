package com.obvivia.rangefinder.core

import com.obvivia.rangefinder.cb.CbBands
import com.obvivia.rangefinder.ui.CbModel
import com.obvivia.rangefinder.ui.RadioModel
import com.obvivia.rangefinder.ui.RepeaterModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoverageRulesTest {
    /** The range of the model's band, on its first radial. */
    private fun reachKm(model: RadioModel, band: Int = 0) = computeRangesKm(
        model.bands, model.sensitivityDbm, model.maxDistanceKm, model.radialSamples, model::receivedDbm,
    ).values.elementAt(band).first()

    @Test
    fun morePowerOrGainReachesFartherAndClutterShortens() {
        val base = reachKm(RepeaterModel())
        assertTrue(reachKm(RepeaterModel().apply { transmitPowerWatts = 200.0 }) > base)
        assertTrue(reachKm(RepeaterModel().apply { txGainDbi = 12.0 }) > base)
        assertTrue(reachKm(RepeaterModel().apply { clutterHeightMeters = 25.0 }) < base)
        assertTrue(reachKm(CbModel().apply { antennaGainDbi = 6.0 }, 3) > reachKm(CbModel(), 3))
    }

    @Test
    fun cbBandsAreFlooredAtTheSensitivity() {
        // Power falls 1 dB per km from -60 dBm.
        val ranges = computeRangesKm(CbBands.all, -100.0, 100.0, 100, { -60 - it })
        assertEquals(listOf(13.0, 25.0, 37.0, 40.0), ranges.values.map { it.first() })
        val unreached = computeRangesKm(CbBands.all, -50.0, 100.0, 100, { -60 - it })
        assertTrue(unreached.values.flatten().all { it == 0.0 })
    }

    @Test
    fun parseTakesTwoNumbersWithinRange() {
        assertEquals(GeoCoordinate(51.5, -0.12), CoordinateParsing.parse(" 51.5 -0.12 "))
        for (text in listOf("90.1, 0", "0, -180.5", "1, 2, 3", "north, east", "")) {
            assertNull(text, CoordinateParsing.parse(text))
        }
    }

    @Test
    fun overlayHoldsOnePolygonPerReachedBand() {
        val (strong, good) = CbBands.all
        val json = coverageGeoJSON(GeoCoordinate(0.0, 0.0), mapOf(strong to List(36) { 5.0 }, good to List(36) { 0.0 }))
        assertEquals(1, Regex("\"Polygon\"").findAll(json).count())
        assertTrue(json, "\"band\":\"Strong\"" in json && "Good" !in json)
    }
}
