/*
 * The coverage calculation: path loss over flat earth (no terrain data, so every radial has the
 * same profile), the farthest distance each band is received at, and the result's summaries.
 */
package com.obvivia.rangefinder.core

import kotlin.math.log10
import kotlin.math.max

/** Radials every 10 degrees around the site. */
const val RADIAL_COUNT = 36

/** A signal level band: received at minDbm or more. color is ARGB. */
data class CoverageBand(val name: String, val displayRange: String, val minDbm: Double, val color: Long)

/** One range per radial and band, in km. */
data class CoverageResult(
    val site: GeoCoordinate,
    val rangesKm: Map<CoverageBand, List<Double>>,
    val comparisonRangesKm: Map<CoverageBand, List<Double>>? = null,
    val comparisonOverlayGeoJSON: String? = null,
)

data class BandMetric(val bandLabel: String, val maxRangeKm: Double, val averageRangeKm: Double)

fun bandMetrics(result: CoverageResult): List<BandMetric> =
    result.rangesKm.map { (band, ranges) -> BandMetric(band.name, ranges.max(), ranges.average()) }

/**
 * The larger of free-space and plane-earth loss. Antenna heights count above the clutter, at
 * least 1 m.
 */
fun pathLossDb(
    distanceKm: Double,
    frequencyMHz: Double,
    txHeightM: Double,
    rxHeightM: Double,
    clutterHeightM: Double,
): Double {
    val freeSpace = 32.44 + 20 * log10(distanceKm) + 20 * log10(frequencyMHz)
    val effectiveTx = max(txHeightM - clutterHeightM, 1.0)
    val effectiveRx = max(rxHeightM - clutterHeightM, 1.0)
    val planeEarth = 120 + 40 * log10(distanceKm) - 20 * log10(effectiveTx * effectiveRx)
    return max(freeSpace, planeEarth)
}

/**
 * Samples the received power out to maxDistanceKm. A band reaches the farthest sample whose power
 * is at least its level and the receiver's sensitivity; 0 when none is.
 */
fun computeRangesKm(
    bands: List<CoverageBand>,
    sensitivityDbm: Double,
    maxDistanceKm: Double,
    samples: Int,
    receivedDbm: (Double) -> Double,
    onProgress: (Float) -> Unit = {},
): Map<CoverageBand, List<Double>> {
    val n = max(samples, 1)
    val reach = bands.associateWith { 0.0 }.toMutableMap()
    for (k in 1..n) {
        val d = k * maxDistanceKm / n
        val dbm = receivedDbm(d)
        for (band in bands) if (dbm >= max(band.minDbm, sensitivityDbm)) reach[band] = d
        onProgress(k.toFloat() / n)
    }
    return reach.mapValues { (_, km) -> List(RADIAL_COUNT) { km } }
}

/** A FeatureCollection with one polygon (the radial end points, [lon, lat]) per band reached. */
fun coverageGeoJSON(site: GeoCoordinate, rangesKm: Map<CoverageBand, List<Double>>): String =
    rangesKm.filterValues { ranges -> ranges.any { it > 0 } }.entries.joinToString(
        ",", """{"type":"FeatureCollection","features":[""", "]}",
    ) { (band, ranges) ->
        val ring = (ranges + ranges.first()).mapIndexed { i, km ->
            val p = site.destination(i * 360.0 / ranges.size, km)
            "[${p.longitude},${p.latitude}]"
        }
        """{"type":"Feature","properties":{"band":"${band.name}"},""" +
            """"geometry":{"type":"Polygon","coordinates":[[${ring.joinToString(",")}]]}}"""
    }
