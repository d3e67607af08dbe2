/*
 * The view models: what the forms show, and the jobs behind their buttons.
 */
package com.obvivia.rangefinder.ui

import androidx.compose.runtime.*
import com.obvivia.rangefinder.core.*
import com.obvivia.rangefinder.stubs.DeviceGps
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.StringReader
import java.io.StringWriter
import java.util.Properties

abstract class RangeViewModel<M : RadioModel>(val model: M) {
    var siteLocation by mutableStateOf<GeoCoordinate?>(null)
    var coverageResult by mutableStateOf<CoverageResult?>(null)
    var isCalculating by mutableStateOf(false)
    var progress by mutableStateOf(0f)
    var errorMessage by mutableStateOf<String?>(null)
    var statusMessage by mutableStateOf<String?>(null)
    var unitSystem by mutableStateOf(UnitSystem.METRIC)
    var pasteText by mutableStateOf("")
    var callsign by mutableStateOf("")
    var notes by mutableStateOf("")

    fun applyPastedLocation() {
        val site = CoordinateParsing.parse(pasteText)
        if (site == null) errorMessage = "Could not read coordinates: use decimal degrees, e.g. 51.5, -0.12"
        else setSite(site)
    }

    fun useDeviceGps() {
        val fix = DeviceGps.lastKnownLocation()
        if (fix == null) errorMessage = "No GPS fix available" else setSite(GeoCoordinate(fix.first, fix.second))
    }

    private fun setSite(site: GeoCoordinate) {
        siteLocation = site
        errorMessage = null
        clearResult()
    }

    open fun clearResult() {
        coverageResult = null
    }

    fun calculate() = start { site -> CoverageResult(site, ranges(model::receivedDbm) { progress = it }) }

    protected fun ranges(receivedDbm: (Double) -> Double, onProgress: (Float) -> Unit) = computeRangesKm(
        model.bands, model.sensitivityDbm, model.maxDistanceKm, model.radialSamples, receivedDbm, onProgress,
    )

    /** An input the calculation cannot use, as the message to show. */
    protected open fun inputError(): String? = null

    /** Checks the site and inputs, then computes the result off the UI thread. */
    protected fun start(compute: (GeoCoordinate) -> CoverageResult) {
        val site = siteLocation ?: run { errorMessage = "Set a location first"; return }
        inputError()?.let { errorMessage = it; return }
        errorMessage = null
        progress = 0f
        isCalculating = true
        CoroutineScope(Dispatchers.Default).launch {
            coverageResult = compute(site)
            isCalculating = false
        }
    }

    private fun profileText(): String {
        val properties = Properties()
        model.savedFields.forEach { properties.setProperty(it.name, it.get().toString()) }
        siteLocation?.let { properties.setProperty("site", CoordinateParsing.format(it)) }
        return StringWriter().also { properties.store(it, null) }.toString()
    }

    fun saveProfile(): String = profileText().also { statusMessage = "Profile saved" }

    fun loadProfile(text: String) {
        val properties = Properties().apply { load(StringReader(text)) }
        model.savedFields.forEach { field -> properties.getProperty(field.name)?.let(field::setFromText) }
        siteLocation = properties.getProperty("site")?.let(CoordinateParsing::parse)
        clearResult()
        statusMessage = "Profile loaded"
    }

    fun submitData(): String {
        val bandLines = coverageResult?.let { result ->
            bandMetrics(result).map { "${it.bandLabel}: max ${it.maxRangeKm.fmt1()} km, avg ${it.averageRangeKm.fmt1()} km" }
        } ?: listOf("No coverage calculated")
        val site = siteLocation?.let(CoordinateParsing::format) ?: "not set"
        return (listOf("Callsign: $callsign", "Notes: $notes", "Site: $site") + bandLines).joinToString("\n")
    }

    fun emailSupport(): String = "Callsign: $callsign\n\nCurrent settings:\n${profileText()}"
}

class RepeaterViewModel : RangeViewModel<RepeaterModel>(RepeaterModel())

class CbViewModel : RangeViewModel<CbModel>(CbModel()) {
    override fun clearResult() {
        super.clearResult()
        model.activeComparisonBands = emptySet()
    }

    override fun inputError() = if (model.channel in 1..40) null else "Channel must be 1–40"

    /** The primary coverage plus that configuration's, as the comparison overlay. */
    fun runAntennaComparison(c: AntennaComparison) = start { site ->
        val primary = ranges(model::receivedDbm) { progress = it / 2 }
        val comparison = ranges({ model.receivedDbm(it, c.antennaGainDbi, c.antennaHeightMeters) }) { progress = 0.5f + it / 2 }
        model.activeComparisonBands = comparison.filterValues { ranges -> ranges.any { it > 0 } }.keys
        CoverageResult(site, primary, comparison, coverageGeoJSON(site, comparison))
    }

    fun maxRange(band: CoverageBand, comparison: Boolean): Double {
        val result = coverageResult ?: return 0.0
        val ranges = if (comparison) result.comparisonRangesKm else result.rangesKm
        return ranges?.get(band)?.max() ?: 0.0
    }
}
