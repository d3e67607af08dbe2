/*
 * Coordinates, their text form and the distance units the results are shown in.
 */
package com.obvivia.rangefinder.core

import java.util.Locale
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

const val EARTH_RADIUS_KM = 6371.0

data class GeoCoordinate(val latitude: Double, val longitude: Double) {
    /** The point reached along a great circle from here. */
    fun destination(bearingDeg: Double, distanceKm: Double): GeoCoordinate {
        val d = distanceKm / EARTH_RADIUS_KM
        val b = Math.toRadians(bearingDeg)
        val lat1 = Math.toRadians(latitude)
        val lat2 = asin(sin(lat1) * cos(d) + cos(lat1) * sin(d) * cos(b))
        val dLon = atan2(sin(b) * sin(d) * cos(lat1), cos(d) - sin(lat1) * sin(lat2))
        // Normalised to -180..180.
        return GeoCoordinate(Math.toDegrees(lat2), (longitude + Math.toDegrees(dLon) + 540) % 360 - 180)
    }
}

object CoordinateParsing {
    /** Two decimal numbers "lat, lon", split by a comma and/or blanks; null when out of range. */
    fun parse(text: String): GeoCoordinate? {
        val numbers = text.trim().split(Regex("[,\\s]+"))
        if (numbers.size != 2) return null
        val lat = numbers[0].toDoubleOrNull() ?: return null
        val lon = numbers[1].toDoubleOrNull() ?: return null
        return if (abs(lat) <= 90 && abs(lon) <= 180) GeoCoordinate(lat, lon) else null
    }

    fun format(c: GeoCoordinate): String = String.format(Locale.US, "%.5f, %.5f", c.latitude, c.longitude)
}

enum class UnitSystem(val distanceUnitLabel: String, private val kilometersPerUnit: Double) {
    METRIC("km", 1.0),
    IMPERIAL("mi", 1.609344),
    ;

    fun distanceFromKilometers(km: Double): Double = km / kilometersPerUnit
}

fun Double.fmt1(): String = String.format(Locale.US, "%.1f", this)
