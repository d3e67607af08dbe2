/*
 * Plain stand-ins for the phone's GPS receiver and e-mail app, which a desktop JVM lacks.
 * DeviceGps reads its fix from the system property rangefinder.gps ("lat,lon"); EmailApp prints
 * the message to standard output instead of handing it to a mail client.
 */
package com.obvivia.rangefinder.stubs

object DeviceGps {
    /** The fix as latitude and longitude, or null when none is configured. */
    fun lastKnownLocation(): Pair<Double, Double>? {
        val parts = System.getProperty("rangefinder.gps")?.split(',') ?: return null
        val lat = parts.getOrNull(0)?.trim()?.toDoubleOrNull() ?: return null
        val lon = parts.getOrNull(1)?.trim()?.toDoubleOrNull() ?: return null
        return lat to lon
    }
}

object EmailApp {
    fun compose(to: String, subject: String, body: String) {
        println("To: $to\nSubject: $subject\n\n$body")
    }
}
