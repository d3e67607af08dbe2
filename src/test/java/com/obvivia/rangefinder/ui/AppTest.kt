package com.obvivia.rangefinder.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import com.obvivia.rangefinder.cb.CbBands
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.prefs.Preferences

/** The jobs, through the apps as Main starts them. */
class AppTest {
    @get:Rule
    val rule = createComposeRule()

    private fun repeater() = RepeaterViewModel().also { vm -> rule.setContent { MaterialTheme { RepeaterApp(vm) } } }
    private fun cb() = CbViewModel().also { vm -> rule.setContent { MaterialTheme { CbApp(vm) } } }
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(text)
    private fun shows(text: String) = rule.onNodeWithText(text, substring = true).assertExists()
    private fun paste(text: String) {
        type("Coordinates (lat, lon)", text)
        click("Apply")
    }
    private fun calculate(vm: RangeViewModel<*>, button: String = "Calculate") {
        click(button)
        rule.waitUntil(10_000) { vm.coverageResult != null }
    }

    /** What the e-mail stand-in printed when the button was pressed. */
    private fun sent(button: String): String {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        try { click(button) } finally { System.setOut(stdout) }
        return out.toString()
    }

    @Test
    fun pasteSetsTheSiteAndABadPasteIsRefused() {
        repeater()
        paste("51.5, -0.12, 7")
        shows("Could not read coordinates")
        shows("No location set")
        paste("51.5074 -0.1278")
        shows("51.50740, -0.12780")
    }

    @Test
    fun gpsSetsTheSiteOnlyWithAFix() {
        repeater()
        System.clearProperty("rangefinder.gps")
        click("Use GPS")
        shows("No GPS fix available")
        System.setProperty("rangefinder.gps", "40.7,-74")
        click("Use GPS")
        shows("40.70000, -74.00000")
        System.clearProperty("rangefinder.gps")
    }

    @Test
    fun calculateShowsResultsInEitherUnitAndOnTheMapUntilAnEdit() {
        val vm = repeater()
        click("Calculate")
        shows("Set a location first")
        paste("51.5, -0.12")
        calculate(vm)
        shows("Fringe: max")
        click("Imperial")
        shows("Fringe: max 29.4 mi")
        click("Show map")
        shows("Fringe (≥ −110 dBm)")
        rule.onNodeWithText("Parameters").performClick()
        type("TX Gain (dBi)", "9")
        rule.onAllNodesWithText("Results").assertCountEquals(0)
    }

    @Test
    fun cbRefusesChannel41AndComparesAnAntenna() {
        val vm = cb()
        paste("51.5, -0.12")
        type("Channel (1–40)", "41")
        click("Calculate")
        shows("Channel must be 1–40")
        type("Channel (1–40)", "19")
        calculate(vm, "Calculate 5/8-wave base vertical")
        shows("Overlay layers on map:")
        val weak = CbBands.all.last()
        assertTrue(vm.maxRange(weak, true) > vm.maxRange(weak, false))
    }

    @Test
    fun profileSaveChangeLoadRestoresTheField() {
        val prefs = Preferences.userRoot().node("com/obvivia/rangefinder")
        prefs.remove("RepeaterProfile")
        prefs.remove("CBProfile")
        repeater()
        click("Load profile")
        shows("No saved profile")
        type("Frequency (MHz)", "440.5")
        click("Save profile")
        shows("Profile saved")
        type("Frequency (MHz)", "145")
        click("Load profile")
        shows("Profile loaded")
        shows("440.5")
        assertNull(prefs.get("CBProfile", null))
    }

    @Test
    fun contactSendsTheReportAndTheSettings() {
        val vm = repeater()
        paste("51.5, -0.12")
        calculate(vm)
        type("Callsign", "W1AW")
        type("Notes", "Clear on the hill")
        val report = sent("Submit data")
        assertTrue(report, listOf("W1AW", "Clear on the hill", "Strong: max").all { it in report })
        val support = sent("Email support")
        assertTrue(support, "W1AW" in support && "frequencyMHz=146.94" in support)
    }
}
