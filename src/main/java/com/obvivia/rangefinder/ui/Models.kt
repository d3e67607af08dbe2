/*
 * The form models. Every field is Compose state, so an edit recomposes the form.
 */
package com.obvivia.rangefinder.ui

import androidx.compose.runtime.*
import com.obvivia.rangefinder.cb.CbBands
import com.obvivia.rangefinder.core.CoverageBand
import com.obvivia.rangefinder.core.fmt1
import com.obvivia.rangefinder.core.pathLossDb
import kotlin.math.log10
import kotlin.math.round
import kotlin.reflect.KMutableProperty0

enum class TransmitPowerUnit { WATTS, DECIBEL }

enum class CbInstallationMode(val descriptionText: String, val antennaHeightLabelText: String) {
    HANDHELD("Handheld: the antenna is at receiver height.", "Antenna Height (m)"),
    MOBILE("Mobile: the antenna is on the vehicle roof.", "Roof Antenna Height (m)"),
    BASE("Base station: the antenna is on a mast.", "Mast Height (m)"),
}

/** Fields both forms share. */
abstract class RadioModel(watts: Double, sensitivity: Double, clutter: Double, maxDistance: Double) {
    var powerUnit by mutableStateOf(TransmitPowerUnit.WATTS)
    var transmitPowerWatts by mutableStateOf(watts)
    /** The power entered in dBm. */
    var legacyReferenceLevel by mutableStateOf(round(10 * log10(watts * 1000)))
    var sensitivityDbm by mutableStateOf(sensitivity)
    var clutterHeightMeters by mutableStateOf(clutter)
    var receiverHeightMeters by mutableStateOf(1.5)
    var maxDistanceKm by mutableStateOf(maxDistance)
    /** Samples per radial. */
    var radialSamples by mutableStateOf(200)

    val transmitPowerDbm: Double
        get() = if (powerUnit == TransmitPowerUnit.DECIBEL) legacyReferenceLevel else 10 * log10(transmitPowerWatts * 1000)

    abstract val bands: List<CoverageBand>

    abstract fun receivedDbm(distanceKm: Double): Double

    /** The fields a profile saves and loads. */
    open val savedFields: List<KMutableProperty0<*>>
        get() = listOf(
            ::powerUnit, ::transmitPowerWatts, ::legacyReferenceLevel, ::sensitivityDbm,
            ::clutterHeightMeters, ::receiverHeightMeters, ::maxDistanceKm, ::radialSamples,
        )
}

/** Sets a saved field from its text form, by the type of its current value. */
@Suppress("UNCHECKED_CAST")
fun KMutableProperty0<*>.setFromText(text: String) {
    val field = this as KMutableProperty0<Any>
    field.set(
        when (val old = field.get()) {
            is Int -> text.toInt()
            is Enum<*> -> old.declaringJavaClass.enumConstants.first { it.name == text }
            else -> text.toDouble()
        },
    )
}

class RepeaterModel : RadioModel(watts = 50.0, sensitivity = -120.0, clutter = 10.0, maxDistance = 50.0) {
    var txCableLossDb by mutableStateOf(2.0)
    var txGainDbi by mutableStateOf(6.0)
    var rxGainDbi by mutableStateOf(0.0)
    var rxCableLossDb by mutableStateOf(0.0)
    var frequencyMHz by mutableStateOf(146.94)
    var rxMarginDb by mutableStateOf(10.0)

    override val bands: List<CoverageBand>
        get() {
            val fringe = sensitivityDbm + rxMarginDb
            fun band(name: String, aboveDb: Int, color: Long) = CoverageBand(
                name, "≥ ${formatDouble(fringe + aboveDb).replace('-', '−')} dBm", fringe + aboveDb, color,
            )
            return listOf(band("Strong", 20, 0xFF2E7D32), band("Good", 10, 0xFFFFA726), band("Fringe", 0, 0xFFE53935))
        }

    override fun receivedDbm(distanceKm: Double) = transmitPowerDbm - txCableLossDb + txGainDbi -
        pathLossDb(distanceKm, frequencyMHz, REPEATER_ANTENNA_HEIGHT_M, receiverHeightMeters, clutterHeightMeters) +
        rxGainDbi - rxCableLossDb

    override val savedFields
        get() = super.savedFields + listOf(::txCableLossDb, ::txGainDbi, ::rxGainDbi, ::rxCableLossDb, ::frequencyMHz, ::rxMarginDb)

    companion object {
        /** The form asks for no repeater antenna height: a typical mast is assumed. */
        const val REPEATER_ANTENNA_HEIGHT_M = 30.0
    }
}

/** A quick antenna configuration evaluated with the other CB fields as they are. */
class AntennaComparison(val title: String, val antennaGainDbi: Double, val antennaHeightMeters: Double) {
    val configDifferencesDescription =
        "Gain ${antennaGainDbi.fmt1()} dBi, antenna at ${antennaHeightMeters.fmt1()} m; other fields as above"
}

class CbModel : RadioModel(watts = 4.0, sensitivity = -113.0, clutter = 5.0, maxDistance = 30.0) {
    var installationMode by mutableStateOf(CbInstallationMode.MOBILE)
    var antennaGainDbi by mutableStateOf(0.0)
    var antennaHeightMeters by mutableStateOf(2.0)
    var cableLossDb by mutableStateOf(1.0)
    var channel by mutableStateOf(19)
    /** Bands that the last comparison run reached; cleared with the result. */
    var activeComparisonBands by mutableStateOf(emptySet<CoverageBand>())

    val comparisons = listOf(
        AntennaComparison("5/8-wave base vertical", 3.0, 12.0),
        AntennaComparison("Mobile whip", 0.0, 1.5),
    )

    override val bands get() = CbBands.all

    fun isComparisonBandActive(band: CoverageBand) = band in activeComparisonBands

    override fun receivedDbm(distanceKm: Double) = receivedDbm(
        distanceKm, antennaGainDbi,
        if (installationMode == CbInstallationMode.HANDHELD) receiverHeightMeters else antennaHeightMeters,
    )

    /** The station's antenna transmits; the other end is at receiver height with 0 dBi. */
    fun receivedDbm(distanceKm: Double, gainDbi: Double, heightM: Double) = transmitPowerDbm - cableLossDb + gainDbi -
        pathLossDb(distanceKm, CbBands.channelFrequenciesMHz[channel - 1], heightM, receiverHeightMeters, clutterHeightMeters)

    override val savedFields
        get() = super.savedFields + listOf(::installationMode, ::antennaGainDbi, ::antennaHeightMeters, ::cableLossDb, ::channel)
}
