/*
 * Builds the two Compose front ends, repeater and CB, on one shell that swaps between a scrolling
 * parameter form and the coverage map using a saved tab index. Each app reads its view model's
 * state and passes its form as a lambda to AppShell. Nearly every field edit writes into vm.model
 * and then calls clearResult. Calculate asks the view model to compute. ResultsSummary then lists
 * per-band ranges in the chosen units, and its Show map button calls the goToMap callback that the
 * shell supplies. The CB form adds antenna comparison buttons and, when the result carries an
 * overlay, a per-band list of primary and comparison ranges.
 */
package com.obvivia.rangefinder.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obvivia.rangefinder.cb.CbBands
import com.obvivia.rangefinder.core.CoordinateParsing
import com.obvivia.rangefinder.core.CoverageBand
import com.obvivia.rangefinder.core.CoverageResult
import com.obvivia.rangefinder.core.GeoCoordinate
import com.obvivia.rangefinder.core.UnitSystem
import com.obvivia.rangefinder.core.bandMetrics
import com.obvivia.rangefinder.core.fmt1

/**
 * Shared bottom-nav shell switching between the parameters form and the coverage map.
 */
@Composable
fun AppShell(
    site: GeoCoordinate?,
    result: CoverageResult?,
    legendBands: List<CoverageBand>,
    isCalculating: Boolean,
    parameters: @Composable (goToMap: () -> Unit) -> Unit,
) {
    // Tab 0 is Parameters and tab 1 is Coverage Map. rememberSaveable keeps the choice across
    // configuration changes such as rotation, so the user stays on the same tab.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Scaffold(
        bottomBar = {
            NavigationBar {
                NavigationBarItem(
                    selected = tab == 0,
                    onClick = { tab = 0 },
                    icon = { Icon(Icons.Filled.Settings, contentDescription = null) },
                    label = { Text("Parameters") },
                )
                NavigationBarItem(
                    selected = tab == 1,
                    onClick = { tab = 1 },
                    icon = { Icon(Icons.Filled.Map, contentDescription = null) },
                    label = { Text("Coverage Map") },
                )
            }
        },
    ) { inner ->
        Column(Modifier.padding(inner).fillMaxSize()) {
            // Only one tab is composed at a time. Leaving the form drops it from composition, so
            // the scroll state created inside this branch is new each time the user returns, and
            // the form starts at the top.
            if (tab == 0) {
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    // The goToMap callback handed to the form just sets tab to 1. This lets
                    // ResultsSummary's Show map button switch tabs without the form knowing about
                    // the shell.
                    parameters { tab = 1 }
                    // Gives the end of the scrolling form some room below the last section.
                    Spacer(Modifier.height(24.dp))
                }
            } else {
                // The map gets exactly the site, result, legend bands and busy flag the shell was
                // given, so both tabs show the same calculation.
                CoverageMap(site, result, legendBands, isCalculating)
            }
        }
    }
}

/**
 * Renders nothing until a result exists. Otherwise it shows one line per entry from bandMetrics,
 * with max and average range converted from kilometres for display. For example, a 12.34 km max is
 * passed through distanceFromKilometers, shortened by fmt1 and followed by distanceUnitLabel.
 */
@Composable
private fun ResultsSummary(result: CoverageResult?, units: UnitSystem, onShowMap: () -> Unit) {
    if (result == null) return
    SectionCard("Results") {
        // dist is a local helper that captures units, so each line formats both of its distances
        // the same way.
        bandMetrics(result).forEach { metric ->
            fun dist(km: Double) =
                "${units.distanceFromKilometers(km).fmt1()} ${units.distanceUnitLabel}"
            Text(
                "${metric.bandLabel}: max ${dist(metric.maxRangeKm)}, avg ${dist(metric.averageRangeKm)}",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The onShowMap callback is the shell's goToMap, which switches to the map tab.
        Button(onClick = onShowMap, modifier = Modifier.fillMaxWidth()) {
            Text("Show map")
        }
    }
}

/** The repeater app: parameter form and coverage map tabs. */
@Composable
fun RepeaterApp(vm: RepeaterViewModel) {
    // The repeater legend comes from vm.model.bands, while the CB app passes the fixed
    // CbBands.all.
    AppShell(vm.siteLocation, vm.coverageResult, vm.model.bands, vm.isCalculating) { goToMap ->
        val system = vm.unitSystem

        LogoHeader("Repeater Range Finder")
        // Changing units does not call clearResult. Distances are kept in kilometres and converted
        // only when shown, so a switch just changes how the current result reads.
        UnitsSection(system) { vm.unitSystem = it }
        // coordinateCaption is null when no site is set, because the let call is skipped.
        LocationSection(
            title = "Repeater Location",
            pasteText = vm.pasteText,
            onPasteTextChange = { vm.pasteText = it },
            onPasteApply = { vm.applyPastedLocation() },
            coordinate = vm.siteLocation,
            coordinateCaption = vm.siteLocation?.let(CoordinateParsing::format),
            onUseGps = vm::useDeviceGps,
        )

        SectionCard("Repeater Hardware") {
            // Switching the power unit clears the result because it changes which stored power
            // value the form edits.
            UnitRowChoice("TX Power Unit", vm.model.powerUnit, TransmitPowerUnit.entries) {
                vm.model.powerUnit = it
                vm.clearResult()
            }
            // Only the field for the selected unit is shown. The other power value stays in the
            // model unchanged.
            if (vm.model.powerUnit == TransmitPowerUnit.DECIBEL) {
                // In dBm mode the entry is stored in legacyReferenceLevel, not in a separate dBm
                // field.
                NumberField("TX Power (dBm)", vm.model.legacyReferenceLevel, ::formatDouble, ::parseDouble) {
                    vm.model.legacyReferenceLevel = it; vm.clearResult()
                }
            } else {
                NumberField("TX Power (W)", vm.model.transmitPowerWatts, ::formatDouble, ::parseDouble) {
                    vm.model.transmitPowerWatts = it; vm.clearResult()
                }
            }
            // Every NumberField here follows the same pattern. It shows the value through
            // formatDouble and reads input through parseDouble. When a value is accepted, the
            // callback writes it to the model and clears the result so no stale ranges remain on
            // screen.
            NumberField("TX Cable Loss (dB)", vm.model.txCableLossDb, ::formatDouble, ::parseDouble) {
                vm.model.txCableLossDb = it; vm.clearResult()
            }
            NumberField("TX Gain (dBi)", vm.model.txGainDbi, ::formatDouble, ::parseDouble) {
                vm.model.txGainDbi = it; vm.clearResult()
            }
            NumberField("RX Gain (dBi)", vm.model.rxGainDbi, ::formatDouble, ::parseDouble) {
                vm.model.rxGainDbi = it; vm.clearResult()
            }
            NumberField("RX Cable Loss (dB)", vm.model.rxCableLossDb, ::formatDouble, ::parseDouble) {
                vm.model.rxCableLossDb = it; vm.clearResult()
            }
        }

        SectionCard("Frequency") {
            NumberField("Frequency (MHz)", vm.model.frequencyMHz, ::formatDouble, ::parseDouble) {
                vm.model.frequencyMHz = it; vm.clearResult()
            }
        }

        SectionCard("Analysis") {
            NumberField("Rx Sensitivity (dBm)", vm.model.sensitivityDbm, ::formatDouble, ::parseDouble) {
                vm.model.sensitivityDbm = it; vm.clearResult()
            }
            NumberField("RX Margin (dB)", vm.model.rxMarginDb, ::formatDouble, ::parseDouble) {
                vm.model.rxMarginDb = it; vm.clearResult()
            }
            NumberField("Clutter Height (m)", vm.model.clutterHeightMeters, ::formatDouble, ::parseDouble) {
                vm.model.clutterHeightMeters = it; vm.clearResult()
            }
            NumberField("Receiver Height (m)", vm.model.receiverHeightMeters, ::formatDouble, ::parseDouble) {
                vm.model.receiverHeightMeters = it; vm.clearResult()
            }
            NumberField("Search Radius (km)", vm.model.maxDistanceKm, ::formatDouble, ::parseDouble) {
                vm.model.maxDistanceKm = it; vm.clearResult()
            }
            // The model stores the sample count as an Int, but NumberField works with Double. The
            // value is shown as a whole number, and a typed 12.9 is truncated to 12 by toInt.
            NumberField("Sample Count", vm.model.radialSamples.toDouble(), { it.toInt().toString() }, ::parseDouble) {
                vm.model.radialSamples = it.toInt(); vm.clearResult()
            }
        }

        // CalculateSection gets the busy flag, progress and error message together, so it can show
        // the run state and any failure.
        CalculateSection(vm.isCalculating, vm.progress, vm.errorMessage,
            onCalculate = { vm.calculate() })

        // It stays hidden until coverageResult is set, and clearResult on any edit removes it
        // again.
        ResultsSummary(vm.coverageResult, system, onShowMap = goToMap)

        // The profile name string separates saved repeater settings from CB ones. Load and save
        // errors go to the same errorMessage that CalculateSection shows.
        ProfileSection(
            "RepeaterProfile", vm.statusMessage,
            onSave = { vm.saveProfile() }, onLoad = vm::loadProfile,
            onError = { vm.errorMessage = it },
        )

        // The callsign and notes are held on the view model, not in vm.model, so editing them does
        // not clear the result.
        ContactSection(
            callsign = vm.callsign,
            onCallsignChange = { vm.callsign = it },
            callsignPlaceholder = "e.g. W1AW",
            notes = vm.notes,
            onNotesChange = { vm.notes = it },
            notesPlaceholder = "What did you observe testing this repeater?",
            supportEmail = "support@mail.example",
            onSubmitData = { vm.submitData() },
            onEmailSupport = { vm.emailSupport() },
            onError = { vm.errorMessage = it },
        )
    }
}

/** The CB Radio app, including the antenna comparison panel. */
@Composable
fun CbApp(vm: CbViewModel) {
    // The CB legend always lists all CB bands, whatever channel is chosen.
    AppShell(vm.siteLocation, vm.coverageResult, CbBands.all, vm.isCalculating) { goToMap ->
        val system = vm.unitSystem
        // This helper is shared by the comparison overlay lines further down and uses the unit
        // system read at the top of this form.
        fun dist(km: Double) = "${system.distanceFromKilometers(km).fmt1()} ${system.distanceUnitLabel}"

        LogoHeader("CB Radio Range Finder")
        UnitsSection(system) { vm.unitSystem = it }
        LocationSection(
            title = "Station Location",
            pasteText = vm.pasteText,
            onPasteTextChange = { vm.pasteText = it },
            onPasteApply = { vm.applyPastedLocation() },
            coordinate = vm.siteLocation,
            coordinateCaption = vm.siteLocation?.let(CoordinateParsing::format),
            onUseGps = vm::useDeviceGps,
        )

        SectionCard("CB Setup & Antenna") {
            // The installation mode drives the description text below and whether the antenna
            // height field appears.
            UnitRowChoice("Installation", vm.model.installationMode, CbInstallationMode.entries) {
                vm.model.installationMode = it; vm.clearResult()
            }
            Text(
                vm.model.installationMode.descriptionText,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            NumberField("Antenna Gain (dBi)", vm.model.antennaGainDbi, ::formatDouble, ::parseDouble) {
                vm.model.antennaGainDbi = it; vm.clearResult()
            }
            // Handheld mode hides the height field. Any stored antennaHeightMeters value remains
            // in the model.
            if (vm.model.installationMode != CbInstallationMode.HANDHELD) {
                // The field label comes from the selected mode, so the same stored height is
                // labelled to suit each installation.
                NumberField(vm.model.installationMode.antennaHeightLabelText, vm.model.antennaHeightMeters,
                    ::formatDouble, ::parseDouble) {
                    vm.model.antennaHeightMeters = it; vm.clearResult()
                }
            }
            NumberField("Cable Loss (dB)", vm.model.cableLossDb, ::formatDouble, ::parseDouble) {
                vm.model.cableLossDb = it; vm.clearResult()
            }
        }

        SectionCard("Transmit Power") {
            // This is the same power-unit pattern as the repeater form: only the field for the
            // selected unit is editable.
            UnitRowChoice("Power Unit", vm.model.powerUnit, TransmitPowerUnit.entries) {
                vm.model.powerUnit = it; vm.clearResult()
            }
            if (vm.model.powerUnit == TransmitPowerUnit.DECIBEL) {
                NumberField("TX Power (dBm)", vm.model.legacyReferenceLevel, ::formatDouble, ::parseDouble) {
                    vm.model.legacyReferenceLevel = it; vm.clearResult()
                }
            } else {
                NumberField("TX Power (W)", vm.model.transmitPowerWatts, ::formatDouble, ::parseDouble) {
                    vm.model.transmitPowerWatts = it; vm.clearResult()
                }
            }
        }

        SectionCard("Channel") {
            // The channel is stored as an Int, so the typed value is truncated. For example, 19.7
            // becomes channel 19.
            NumberField("Channel (1–40)", vm.model.channel.toDouble(), { it.toInt().toString() }, ::parseDouble) {
                vm.model.channel = it.toInt(); vm.clearResult()
            }
        }

        SectionCard("Analysis") {
            NumberField("Rx Sensitivity (dBm)", vm.model.sensitivityDbm, ::formatDouble, ::parseDouble) {
                vm.model.sensitivityDbm = it; vm.clearResult()
            }
            NumberField("Clutter Height (m)", vm.model.clutterHeightMeters, ::formatDouble, ::parseDouble) {
                vm.model.clutterHeightMeters = it; vm.clearResult()
            }
            NumberField("Receiver Height (m)", vm.model.receiverHeightMeters, ::formatDouble, ::parseDouble) {
                vm.model.receiverHeightMeters = it; vm.clearResult()
            }
            NumberField("Search Radius (km)", vm.model.maxDistanceKm, ::formatDouble, ::parseDouble) {
                vm.model.maxDistanceKm = it; vm.clearResult()
            }
        }

        CalculateSection(vm.isCalculating, vm.progress, vm.errorMessage,
            onCalculate = { vm.calculate() })

        ResultsSummary(vm.coverageResult, system, onShowMap = goToMap)

        // Compare antenna options against the current site.
        SectionCard("Compare Antennas") {
            Text(
                "Tap a quick configuration to evaluate it with the fields above (shown as overlay layers).",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Each comparison gets its own button. All of them are disabled while a calculation
            // runs, so this panel cannot start a second run on top of one in progress.
            for (c in vm.model.comparisons) {
                OutlinedButton(
                    onClick = { vm.runAntennaComparison(c) }, enabled = !vm.isCalculating,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Calculate ${c.title}", modifier = Modifier.fillMaxWidth())
                }
                // The text under each button describes how that configuration differs from the
                // fields above.
                Text(
                    c.configDifferencesDescription,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Copying the result into a local val lets the null checks on the next line smart-cast
            // it.
            val result = vm.coverageResult
            // The overlay summary appears only when the current result carries comparison overlay
            // data.
            if (result != null && result.comparisonOverlayGeoJSON != null) {
                Text("Overlay layers on map:", style = MaterialTheme.typography.labelLarge)
                for (band in CbBands.all) {
                    // comparisonActive decides whether maxRange reads the comparison range or the
                    // primary one for this band.
                    val comparisonActive = vm.model.isComparisonBandActive(band)
                    val maxKm = vm.maxRange(band, comparisonActive)
                    // The primary figure always asks maxRange with false. The comparison and
                    // overlay figures use the flag computed above, so for a band where no
                    // comparison is active they match the primary.
                    Text(
                        "${band.name} (${band.displayRange}, ch ${vm.model.channel}): " +
                            "primary ${dist(vm.maxRange(band, false))} " +
                            "comparison ${dist(maxKm)} · overlay ${dist(maxKm)}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // A different profile name keeps CB settings apart from repeater settings that use the
        // same save mechanism.
        ProfileSection(
            "CBProfile", vm.statusMessage,
            onSave = { vm.saveProfile() }, onLoad = vm::loadProfile,
            onError = { vm.errorMessage = it },
        )

        // Like the repeater form, contact fields live on the view model and do not clear the
        // coverage result.
        ContactSection(
            callsign = vm.callsign,
            onCallsignChange = { vm.callsign = it },
            callsignPlaceholder = "e.g. Corn Cobb",
            notes = vm.notes,
            onNotesChange = { vm.notes = it },
            notesPlaceholder = "What did you observe on the air?",
            supportEmail = "support@mail.example",
            onSubmitData = { vm.submitData() },
            onEmailSupport = { vm.emailSupport() },
            onError = { vm.errorMessage = it },
        )
    }
}
