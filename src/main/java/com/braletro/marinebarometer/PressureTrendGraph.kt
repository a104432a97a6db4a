/*
 * Draws a panel with the last twelve hours of sea-level pressure: a header with three buttons, a
 * subtitle, a line graph and two footer lines. The panel takes one snapshot from the trend model
 * per composition, using the current wall-clock time, and hands the same points and time to the
 * canvas and to every text helper, so all of them describe the same data. The canvas builds its
 * vertical axis from the points with pressureAxisFor and maps time linearly across the window. It
 * breaks the line wherever samples are more than five minutes apart. Pressure is kept in millibars
 * and converted only for display: to inHg when the unit code equals GRAPH_UNIT_INHG, and shown as
 * hPa for any other code.
 */
package com.braletro.marinebarometer

import android.graphics.Paint
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt

private val GRAPH_BG = Color(0xFF101014)
private val PANEL_BG = Color(0xFFE6E6EB)
private val GRID = Color(0xFF3E3E46)
private val AXIS = Color(0xFFB8B8C0)
private val LINE = Color(0xFFD7D7DC)
/**
 * The canvas uses this window both for the snapshot request and for its x mapping, but the "-12h",
 * "-6h" and "12h" texts are written out literally, so changing the window means changing those
 * texts as well.
 */
private const val GRAPH_WINDOW_HOURS = 12
/**
 * Consecutive drawn samples more than 300,000 ms apart are not joined by a line.
 */
private const val GRAPH_SEGMENT_GAP_MS = 5L * 60L * 1000L
/**
 * While recording, a newest sample older than 180,000 ms makes the status footer report the graph
 * as stale.
 */
private const val GRAPH_STALE_SAMPLE_MS = 3L * 60L * 1000L
/**
 * Only this exact code selects inHg; every other pressureUnit value is treated as hPa throughout
 * the file.
 */
private const val GRAPH_UNIT_INHG = 0
/**
 * The axis always spans at least this much, so near-flat data is not stretched across the full
 * height. For example, readings that all equal 1013.0 hPa give an axis of 1012.00 to 1014.00.
 */
private const val GRAPH_MIN_PRESSURE_SPAN_HPA = 2.0f
private const val GRAPH_MIN_PRESSURE_SPAN_INHG = 0.06f
/**
 * The axis span is at least the data range plus twice this padding, so the extreme points never
 * touch the top or bottom edge.
 */
private const val GRAPH_PRESSURE_PADDING_HPA = 0.5f
private const val GRAPH_PRESSURE_PADDING_INHG = 0.015f

@Composable
fun PressureTrendGraphPanel(
    trendModel: PressureTrendModel,
    isRecording: Boolean,
    hasPressureSensor: Boolean,
    pressureUnit: Int,
    onToggleUnits: () -> Unit,
    onShowAltimeter: () -> Unit,
    onShowLog: () -> Unit,
    modifier: Modifier = Modifier
) {
    val revision = trendModel.revision
    // Now is read once here so the snapshot window, the canvas x mapping and the age shown in the
    // footer all agree.
    val liveNowMs = System.currentTimeMillis()
    // The window passed is 12 × 3,600,000 = 43,200,000 ms.
    val snapshot = trendModel.snapshot(
        nowMs = liveNowMs,
        isRecording = isRecording,
        hasPressureSensor = hasPressureSensor,
        visibleWindowMs = GRAPH_WINDOW_HOURS * 60L * 60L * 1000L
    )

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        color = PANEL_BG
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Pressure Trend",
                    fontSize = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    GraphButton(label = "ALT", widthDp = 40, onClick = onShowAltimeter)
                    GraphButton(label = "UNITS", widthDp = 52, onClick = onToggleUnits)
                    GraphButton(label = "LOG", widthDp = 40, onClick = onShowLog)
                }
            }

            Text(
                text = graphSubtitle(snapshot, revision, pressureUnit),
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth()
            )

            // weight(1f) gives the graph whatever height is left after the header, subtitle and
            // footer rows.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                shape = RoundedCornerShape(6.dp),
                color = GRAPH_BG,
                border = BorderStroke(1.dp, Color(0xFF6F6F78))
            ) {
                Box(modifier = Modifier.fillMaxSize()) {
                    PressureTrendCanvas(
                        points = snapshot.points,
                        nowMs = liveNowMs,
                        pressureUnit = pressureUnit,
                        modifier = Modifier.fillMaxSize()
                    )
                    // With fewer than two points no line can be drawn, because a lone point shows
                    // only its end marker, so a message is laid over the canvas instead.
                    if (snapshot.points.size < 2) {
                        Text(
                            text = graphWaitingMessage(snapshot),
                            color = Color.White,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(horizontal = 18.dp)
                        )
                    }
                }
            }

            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(1.dp)
            ) {
                Text(
                    text = graphRangeFooter(snapshot, pressureUnit),
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = graphStatusFooter(snapshot, liveNowMs),
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

@Composable
private fun GraphButton(
    label: String,
    onClick: () -> Unit,
    widthDp: Int
) {
    Button(
        modifier = Modifier.size(width = widthDp.dp, height = 26.dp),
        onClick = onClick,
        shape = RoundedCornerShape(4.dp),
        contentPadding = PaddingValues(0.dp)
    ) {
        Text(text = label, fontSize = 9.sp, maxLines = 1)
    }
}

@Composable
private fun PressureTrendCanvas(
    points: List<PressureTrendPoint>,
    nowMs: Long,
    pressureUnit: Int,
    modifier: Modifier = Modifier
) {
    // The lambda is keyed on nowMs, which changes on every composition, so it is rebuilt on each
    // recomposition. size is read inside the draw call, so a resize redraws correctly without
    // rebuilding the lambda.
    val drawGraph = remember<DrawScope.() -> Unit>(nowMs, points, pressureUnit) {
        {
                // The plot area is inset from the canvas edges: 18% on the left for the value
                // labels, 5% on the right, 12% at the top for the unit label and 22% at the bottom
                // for the time labels. A 400-pixel-wide canvas gives left 72 and right 380.
                val left = size.width * 0.18f
                val right = size.width - size.width * 0.05f
                val top = size.height * 0.12f
                val bottom = size.height - size.height * 0.22f
                val graphW = max(1f, right - left)
                val graphH = max(1f, bottom - top)
                // startMs maps to x = left and nowMs maps to x = right.
                val startMs = nowMs - GRAPH_WINDOW_HOURS * 60L * 60L * 1000L
                val axis = pressureAxisFor(points, pressureUnit)

                drawRect(color = GRAPH_BG)

                // Three horizontal lines at the top, middle and bottom line up with the three
                // value labels drawn below.
                for (row in 0..2) {
                    val y = top + (graphH * row / 2f)
                    drawLine(
                        color = GRID,
                        start = Offset(left, y),
                        end = Offset(right, y),
                        strokeWidth = 1.2f
                    )
                }

                // Three vertical lines sit under the "-12h", "-6h" and "Now" labels.
                for (col in 0..2) {
                    val x = left + (graphW * col / 2f)
                    drawLine(
                        color = GRID,
                        start = Offset(x, top),
                        end = Offset(x, bottom),
                        strokeWidth = 1.2f
                    )
                }

                drawLine(
                    color = AXIS,
                    start = Offset(left, top),
                    end = Offset(left, bottom),
                    strokeWidth = 1.6f
                )
                drawLine(
                    color = AXIS,
                    start = Offset(left, bottom),
                    end = Offset(right, bottom),
                    strokeWidth = 1.6f
                )

                val labelPaint = Paint().apply {
                    color = android.graphics.Color.WHITE
                    isAntiAlias = true
                    textAlign = Paint.Align.RIGHT
                    textSize = size.height * 0.06f
                }
                val smallLabelPaint = Paint().apply {
                    color = android.graphics.Color.LTGRAY
                    isAntiAlias = true
                    textAlign = Paint.Align.CENTER
                    textSize = size.height * 0.055f
                }

                // The order max, mid, min matches rows 0, 1 and 2 from top to bottom. Adding 0.35
                // of the text size to the row position lowers the baseline so the text sits
                // roughly centred on its grid line.
                val yLabels = listOf(axis.maxValue, axis.midValue, axis.minValue)
                drawIntoCanvas { composeCanvas ->
                    val canvas = composeCanvas.nativeCanvas
                    yLabels.forEachIndexed { index, value ->
                        val y = top + (graphH * index / 2f) + labelPaint.textSize * 0.35f
                        // The labels are right-aligned so they end 2.5% of the width to the left
                        // of the vertical axis.
                        canvas.drawText(formatPressureLabel(value, axis.labelDecimals), left - size.width * 0.025f, y, labelPaint)
                    }

                    canvas.drawText("-12h", left, size.height - size.height * 0.055f, smallLabelPaint)
                    canvas.drawText("-6h", left + graphW / 2f, size.height - size.height * 0.055f, smallLabelPaint)
                    canvas.drawText("Now", right, size.height - size.height * 0.055f, smallLabelPaint)

                    val unitPaint = Paint().apply {
                        color = android.graphics.Color.LTGRAY
                        isAntiAlias = true
                        textAlign = Paint.Align.LEFT
                        textSize = size.height * 0.05f
                    }
                    canvas.drawText(axis.unitLabel, left, top - size.height * 0.035f, unitPaint)
                }

                if (points.isNotEmpty()) {
                    var path = Path()
                    var pathPointCount = 0
                    var previousPointMs: Long? = null
                    // Clamping the span at 0.0001 prevents a division by zero in the y mapping.
                    val pressureSpan = max(0.0001f, axis.maxValue - axis.minValue)

                    // A segment is drawn only if it holds at least two points, so a single sample
                    // isolated between two gaps leaves no mark. The path and its count are reset
                    // either way.
                    fun flushSegment() {
                        if (pathPointCount >= 2) {
                            drawPath(
                                path = path,
                                color = LINE,
                                style = Stroke(width = 2.5f, cap = StrokeCap.Round)
                            )
                        }
                        path = Path()
                        pathPointCount = 0
                    }

                    // Sorting by time ensures gaps are measured between neighbours in time. A
                    // point more than 2 px outside the plot is skipped without updating
                    // previousPointMs, so the next gap is measured from the last drawn point.
                    points.sortedBy { it.timestampMs }.forEach { point ->
                        val displayPressureValue = displayPressure(point.seaLevelPressureMb, pressureUnit)
                        // x mapping example: a sample six hours before now gives a fraction of
                        // 21,600,000 / 43,200,000 = 0.5, so it lands at left + graphW/2.
                        val x = left + ((point.timestampMs - startMs).toFloat() / (GRAPH_WINDOW_HOURS * 60L * 60L * 1000L).toFloat()) * graphW
                        // y is inverted so that axis.maxValue maps to top and axis.minValue maps
                        // to bottom.
                        val y = top + ((axis.maxValue - displayPressureValue) / pressureSpan) * graphH
                        if (x < left - 2f || x > right + 2f) return@forEach

                        // A long gap between samples starts a new line segment.
                        val previous = previousPointMs
                        // Example: samples at 10:00 and 10:06 are 360,000 ms apart, which exceeds
                        // 300,000, so the line breaks between them.
                        val segmentBreak = previous != null && point.timestampMs - previous > GRAPH_SEGMENT_GAP_MS
                        // The first point, or the first point after a break, starts a new subpath
                        // with moveTo. When nothing has been added yet, there is nothing to flush.
                        if (pathPointCount != 0 && !segmentBreak) {
                            path.lineTo(x, y)
                            pathPointCount++
                        } else {
                            if (segmentBreak) {
                                flushSegment()
                            }
                            path.moveTo(x, y)
                            pathPointCount = 1
                        }
                        previousPointMs = point.timestampMs
                    }
                    // This final flush draws the last open segment, which the loop never closes
                    // itself.
                    flushSegment()

                    // The marker uses the last element in the order given, not in sorted order. It
                    // is clamped into the plot so it stays visible even if that sample falls
                    // outside the window or the axis.
                    val last = points.last()
                    val lastXRaw = left + ((last.timestampMs - startMs).toFloat() / (GRAPH_WINDOW_HOURS * 60L * 60L * 1000L).toFloat()) * graphW
                    val displayLastPressure = displayPressure(last.seaLevelPressureMb, pressureUnit)
                    val lastYRaw = top + ((axis.maxValue - displayLastPressure) / pressureSpan) * graphH
                    val lastX = lastXRaw.coerceIn(left, right)
                    val lastY = lastYRaw.coerceIn(top, bottom)
                    drawCircle(
                        color = Color.White,
                        radius = 4f,
                        center = Offset(lastX, lastY)
                    )
                }
        }
    }

    Canvas(modifier = modifier, onDraw = drawGraph)
}

/**
 * Builds the axis in display units. Example in hPa with data from 1010.0 to 1013.0: the range is
 * 3, the span is max(2, max(1.0, 0.6) + 3) = 4, the centre is 1011.5, and the labels are 1009.50,
 * 1011.50 and 1013.50. With no points, a fixed default axis is returned instead.
 */
private fun pressureAxisFor(points: List<PressureTrendPoint>, pressureUnit: Int): PressureAxis {
    if (points.isEmpty()) {
        return if (pressureUnit == GRAPH_UNIT_INHG) {
            PressureAxis(29.75f, 30.00f, 30.25f, 2, "inHg")
        } else {
            PressureAxis(1008f, 1010f, 1012f, 2, "hPa")
        }
    }

    val displayValues = points.map {
        displayPressure(it.seaLevelPressureMb, pressureUnit)
    }
    // points is not empty at this line, so these fallbacks are never used.
    val minRaw = displayValues.minOrNull() ?: 0f
    val maxRaw = displayValues.maxOrNull() ?: minRaw
    val range = (maxRaw - minRaw).coerceAtLeast(0f)
    val minSpan = if (pressureUnit == GRAPH_UNIT_INHG) GRAPH_MIN_PRESSURE_SPAN_INHG else GRAPH_MIN_PRESSURE_SPAN_HPA
    val padding = if (pressureUnit == GRAPH_UNIT_INHG) GRAPH_PRESSURE_PADDING_INHG else GRAPH_PRESSURE_PADDING_HPA
    // The span is the range plus the larger of twice the padding or 20% of the range, and never
    // less than minSpan.
    val span = max(minSpan, max(padding * 2f, range * 0.20f) + range)
    val center = (minRaw + maxRaw) / 2f
    val rawMin = center - span / 2f
    val rawMax = center + span / 2f
    // decimals is fixed at 2, so only the hundredths branches run. floor and ceil round outward,
    // which keeps every point inside the labelled range.
    val decimals = 2
    val minLabel = when (decimals) {
        1 -> floor(rawMin * 10f) / 10f
        2 -> floor(rawMin * 100f) / 100f
        else -> floor(rawMin)
    }
    val maxLabel = when (decimals) {
        1 -> ceil(rawMax * 10f) / 10f
        2 -> ceil(rawMax * 100f) / 100f
        else -> ceil(rawMax)
    }
    return PressureAxis(
        minLabel,
        (minLabel + maxLabel) / 2f,
        maxLabel,
        decimals,
        if (pressureUnit == GRAPH_UNIT_INHG) "inHg" else "hPa"
    )
}

/**
 * Values are stored in millibars and converted to inHg only when that unit is selected.
 */
private fun displayPressure(mb: Float, pressureUnit: Int): Float {
    return if (pressureUnit == GRAPH_UNIT_INHG) {
        Atmosphere.mbToInHg(mb)
    } else {
        mb
    }
}

/**
 * Locale.US fixes the decimal point as '.', whatever the device locale.
 */
private fun formatPressureLabel(value: Float, decimals: Int): String {
    return when (decimals) {
        0 -> value.roundToInt().toString()
        1 -> String.format(Locale.US, "%.1f", value)
        else -> String.format(Locale.US, "%.2f", value)
    }
}

private fun formatDisplayPressure(mb: Float, pressureUnit: Int): String {
    return if (pressureUnit == GRAPH_UNIT_INHG) {
        String.format(Locale.US, "%.2f inHg", Atmosphere.mbToInHg(mb))
    } else {
        String.format(Locale.US, "%.2f hPa", mb)
    }
}

/**
 * "Latest" is the last point in snapshot order. The point count covers every point in the
 * snapshot, including any that the canvas skips as outside the plot.
 */
private fun graphSubtitle(snapshot: PressureTrendSnapshot, revision: Int, pressureUnit: Int): String {
    val latestPressure = snapshot.points.lastOrNull()?.seaLevelPressureMb
    val latestText = latestPressure?.let { "Latest ${formatDisplayPressure(it, pressureUnit)}" } ?: "Latest --"
    val activeText = if (snapshot.isRecording) "Log+Graph ON" else "Log+Graph OFF"
    return "$latestText • 12h • ${snapshot.points.size} pts • $activeText"
}

/**
 * The minimum and maximum are found on the stored millibar values, and each is then converted
 * separately for display.
 */
private fun graphRangeFooter(snapshot: PressureTrendSnapshot, pressureUnit: Int): String {
    if (snapshot.points.isEmpty()) return "Range --"
    val min = snapshot.points.minOf { it.seaLevelPressureMb }
    val max = snapshot.points.maxOf { it.seaLevelPressureMb }
    return "Range ${formatDisplayPressure(min, pressureUnit)}–${formatDisplayPressure(max, pressureUnit)}"
}

/**
 * A missing or zero timestamp counts as "no samples", and a timestamp in the future gives an age
 * of 0. The cases are checked in order, so a stopped recorder is reported before staleness.
 * Example: while recording, a sample 240,000 ms old exceeds 180,000 and reads "Graph stale — last
 * 4m ago".
 */
private fun graphStatusFooter(snapshot: PressureTrendSnapshot, nowMs: Long): String {
    val lastPoint = snapshot.points.lastOrNull()
    val lastPointMs = lastPoint?.timestampMs ?: 0L
    val ageMs = if (lastPointMs > 0L) (nowMs - lastPointMs).coerceAtLeast(0L) else -1L
    val ageText = if (ageMs >= 0L) "last ${formatGraphSampleAge(ageMs)} ago" else "no samples"
    val rejectedText = if (snapshot.rejectedCount > 0) " • rejected ${snapshot.rejectedCount}" else ""

    val base = when {
        lastPointMs == 0L -> compactGraphStatus(snapshot.lastStatus)
        !snapshot.isRecording -> "Log+Graph OFF — saved history, $ageText"
        ageMs > GRAPH_STALE_SAMPLE_MS -> "Graph stale — $ageText"
        else -> "${compactGraphStatus(snapshot.lastStatus)} • $ageText"
    }

    return base + rejectedText
}

/**
 * Ages under 90 s are shown in seconds, ages under 90 min in whole minutes (at least 1), and
 * longer ages in hours with one decimal. For example, 89,999 ms gives "89s" and 5,400,000 ms gives
 * "1.5h".
 */
private fun formatGraphSampleAge(ageMs: Long): String {
    return when {
        ageMs < 0L -> "--"
        ageMs < 90_000L -> "${max(0L, ageMs / 1000L)}s"
        ageMs < 90L * 60L * 1000L -> "${max(1L, ageMs / 60000L)}m"
        else -> String.format(Locale.US, "%.1fh", ageMs / 3_600_000.0)
    }
}

/**
 * The status is matched by substring, ignoring case, and the first match wins. Any other status
 * longer than 44 characters is cut to 41 characters, trimmed, and ended with "...", so the footer
 * line stays short.
 */
private fun compactGraphStatus(status: String): String {
    return when {
        status.contains("short-term jump", ignoreCase = true) -> "Last sample: rejected — jump limit"
        status.contains("outside graph range", ignoreCase = true) -> "Last sample: rejected — range"
        status.contains("captured", ignoreCase = true) -> "Last sample: accepted"
        status.contains("waiting", ignoreCase = true) -> "Waiting for graph sample"
        status.length > 44 -> status.take(41).trimEnd() + "..."
        else -> status
    }
}

/**
 * This message appears only when fewer than two points exist. The missing-sensor check comes
 * first, so it takes priority over the recording state.
 */
private fun graphWaitingMessage(snapshot: PressureTrendSnapshot): String {
    return when {
        !snapshot.hasPressureSensor -> "No pressure sensor available."
        !snapshot.isRecording -> "Log + Graph is OFF — showing saved graph history only."
        snapshot.points.isEmpty() -> "Waiting for the first accepted graph sample."
        snapshot.isRecording -> "Waiting for another one-minute graph sample."
        else -> "Log + Graph is OFF — no new samples are being collected."
    }
}

/**
 * All values are in display units, with minValue at the bottom of the plot and maxValue at the
 * top.
 */
private data class PressureAxis(
val minValue: Float,
val midValue: Float,
val maxValue: Float,
val labelDecimals: Int,
val unitLabel: String
)
