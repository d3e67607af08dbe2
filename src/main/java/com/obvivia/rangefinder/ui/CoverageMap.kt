/*
 * The map tab. With no tile server at hand it draws the coverage around the site on a plain
 * canvas: one polygon per band over the radials, scaled to the farthest range.
 */
package com.obvivia.rangefinder.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.obvivia.rangefinder.core.*
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

@Composable
fun CoverageMap(site: GeoCoordinate?, result: CoverageResult?, legendBands: List<CoverageBand>, isCalculating: Boolean) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (isCalculating) LinearProgressIndicator(Modifier.fillMaxWidth())
        when {
            site == null -> Text("Set a location first")
            result == null -> Text("Press Calculate to see coverage")
            else -> {
                Text("Site ${CoordinateParsing.format(site)}")
                Canvas(Modifier.weight(1f).fillMaxWidth()) {
                    val farthestKm = (result.rangesKm.values + result.comparisonRangesKm?.values.orEmpty())
                        .flatten().maxOrNull() ?: 0.0
                    val pxPerKm = if (farthestKm > 0) min(size.width, size.height) / 2 / farthestKm else 0.0
                    // North is up; radial i points i * 360 / n degrees clockwise from it.
                    fun polygon(rangesKm: List<Double>) = Path().apply {
                        rangesKm.forEachIndexed { i, km ->
                            val bearing = Math.toRadians(i * 360.0 / rangesKm.size)
                            val point = center + Offset((km * pxPerKm * sin(bearing)).toFloat(), -(km * pxPerKm * cos(bearing)).toFloat())
                            if (i == 0) moveTo(point.x, point.y) else lineTo(point.x, point.y)
                        }
                        close()
                    }
                    // Weakest first, so the stronger bands lie on top.
                    result.rangesKm.entries.sortedBy { it.key.minDbm }.forEach { (band, ranges) ->
                        drawPath(polygon(ranges), Color(band.color))
                    }
                    result.comparisonRangesKm?.forEach { (band, ranges) ->
                        drawPath(polygon(ranges), Color(band.color), style = Stroke(3.dp.toPx()))
                    }
                    drawCircle(Color.Black, 5.dp.toPx(), center)
                }
                for (band in legendBands) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(16.dp).background(Color(band.color)))
                        Text("${band.name} (${band.displayRange})", Modifier.padding(start = 8.dp))
                    }
                }
            }
        }
    }
}
