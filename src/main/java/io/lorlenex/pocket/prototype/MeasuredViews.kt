/*
 * Renders the outcome and drawdown panels for a fixture result as Compose UI, and formats every
 * amount and percentage with measuredNumber. OutcomeSummary computes an outcome and a set of
 * comparison bars once per result. It then draws three SignedOutcomeRow entries on one percentage
 * scale centred on zero, and ends with the strategy-minus-buy-and-hold difference. DrawdownView
 * computes the drawdown visible up to a candle index and builds two summary sentences that serve
 * as visible text and inside the chart's content description. It then draws a curve that hangs
 * down from a 0 % top edge, with a cursor at that index. Most value-bearing nodes carry test tags.
 */
package io.lorlenex.pocket.prototype

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs

/**
 * Rounds first and formats second, so the sign check and the printed text see the same value. The
 * French locale gives a comma decimal separator, and exactly two decimals are forced. A NaN or
 * infinite input makes BigDecimal.valueOf throw.
 */
internal fun measuredNumber(value: Double, signed: Boolean = false): String {
    // BigDecimal.valueOf works from the Double's shortest decimal text, so HALF_EVEN applies to
    // that text. For example, 2.345 becomes 2.34 and 2.355 becomes 2.36.
    val rounded = BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_EVEN)
    val formatter = NumberFormat.getNumberInstance(Locale.FRANCE).apply {
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }
    val formatted = formatter.format(rounded)
    // A plus sign is added only when the rounded value is strictly positive. So 0.004 prints as
    // 0,00 with no sign, and negatives keep the formatter's own minus sign.
    return if (signed && rounded.signum() > 0) "+$formatted" else formatted
}

/** Issue de la stratégie face à l'achat-conservation et au cash, sur une échelle partagée. */
@Composable
internal fun OutcomeSummary(result: FixtureResult) {
    // Both values are keyed on result, so they are recomputed only when a different result is
    // shown.
    val outcome = remember(result) {
        measuredOutcome(result.fixture.capital, result.equityFinal, result.buyHold.equityFinal)
    }
    val bars = remember(result) {
        measuredComparisonBars(result.fixture.capital, result.equityFinal, result.buyHold.equityFinal)
    }
    Column(Modifier.fillMaxWidth().testTag("outcome_summary"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            outcome.title,
            Modifier.semantics { heading() },
            color = if (outcome.absoluteUnits < 0.0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium)
        Text(
            "Variation nette depuis ${measuredNumber(result.fixture.capital)} unités fictives",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
        // The three equal-weight labels mark the left edge, the middle and the right edge of every
        // bar below, matching the zero line each row draws at half width.
        Row(
            Modifier.fillMaxWidth().testTag("outcome_shared_scale"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The left label negates the scale before formatting, and the right label adds its
            // plus sign by hand, so both ends show the same magnitude.
            Text("${measuredNumber(-bars.scalePct)} %", Modifier.weight(1f), style = MaterialTheme.typography.labelSmall)
            Text("0 %", Modifier.weight(1f), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall)
            Text(
                "+${measuredNumber(bars.scalePct)} %",
                Modifier.weight(1f),
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.labelSmall)
        }
        // In this row, the strategy's difference against cash is exposed only through the
        // semantics description, not as visible text.
        SignedOutcomeRow(
            label = "Stratégie",
            bar = bars.strategy,
            seriesColor = MaterialTheme.colorScheme.primary,
            modifier = Modifier.testTag("outcome_vs_cash").semantics {
                contentDescription = "Vs cash sans intérêt : ${measuredNumber(outcome.vsCashUnits, signed = true)} unités"
            },
            unitsTag = "outcome_absolute",
            pctTag = "outcome_strategy_pct")
        SignedOutcomeRow(
            label = "Achat-conservation",
            bar = bars.buyHold,
            seriesColor = MaterialTheme.colorScheme.secondary,
            modifier = Modifier.testTag("outcome_buyhold_row"),
            unitsTag = "outcome_buyhold_units",
            pctTag = "buy_hold_pnl")
        SignedOutcomeRow(
            label = "Cash sans intérêt",
            bar = bars.cash,
            seriesColor = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.testTag("outcome_cash_row"),
            unitsTag = "outcome_cash_units",
            pctTag = "outcome_cash_pct")
        // The buy-and-hold difference appears twice: in the column's content description and as
        // the visible text tagged baseline_delta.
        Column(
            Modifier.fillMaxWidth().testTag("outcome_vs_buyhold").semantics {
                contentDescription = "Vs achat-conservation : ${measuredNumber(outcome.vsBuyHoldUnits, signed = true)} unités"
            },
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(
                "Stratégie moins achat-conservation",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
            Text(
                "${measuredNumber(outcome.vsBuyHoldUnits, signed = true)} unités",
                Modifier.testTag("baseline_delta"),
                style = MaterialTheme.typography.titleSmall)
        }
    }
}

/**
 * Draws one labelled row with signed units and percentage text above a 20 dp bar that grows left
 * or right from a zero line at half width. The bar runs from the centre to endFraction of the
 * width. For example, on 200 px, 0.75 spans 100–150 px, 0.25 spans 50–100 px, and 0.5 has zero
 * length.
 */
@Composable
private fun SignedOutcomeRow(
    label: String,
    bar: SignedComparisonBar,
    seriesColor: Color,
    modifier: Modifier,
    unitsTag: String,
    pctTag: String
) {
    // The colour follows the sign of units, while the rectangle below is drawn based on pct. Both
    // the texts and the bar share this colour.
    val valueColor = if (bar.units < 0.0) MaterialTheme.colorScheme.error else seriesColor
    val baselineColor = MaterialTheme.colorScheme.outlineVariant
    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(label, style = MaterialTheme.typography.labelLarge)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Text(
                "${measuredNumber(bar.units, signed = true)} unités",
                Modifier.weight(1f).testTag(unitsTag),
                color = valueColor,
                style = MaterialTheme.typography.bodySmall)
            Text(
                "${measuredNumber(bar.pct, signed = true)} %",
                Modifier.weight(1f).testTag(pctTag),
                color = valueColor,
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.bodySmall)
        }
        Canvas(Modifier.fillMaxWidth().height(20.dp)) {
            val zeroX = size.width / 2f
            val barEnd = size.width * bar.endFraction.toFloat()
            // The horizontal baseline is drawn first, so the bar covers it where they overlap.
            drawLine(
                color = baselineColor,
                start = Offset(0f, center.y),
                end = Offset(size.width, center.y),
                strokeWidth = 1.dp.toPx())
            // When pct is exactly zero, no rectangle is drawn and only the lines remain.
            if (bar.pct != 0.0) {
                drawRect(
                    color = valueColor,
                    topLeft = Offset(minOf(zeroX, barEnd), 5.dp.toPx()),
                    size = Size(abs(barEnd - zeroX), 10.dp.toPx()))
            }
            // The zero marker is drawn last, so it stays visible over a bar that starts there.
            drawLine(
                color = baselineColor,
                start = Offset(zeroX, 0f),
                end = Offset(zeroX, size.height),
                strokeWidth = 2.dp.toPx())
        }
    }
}

/** Ligne libellé / valeur, la valeur alignée à droite. */
@Composable
internal fun TrialDifference(label: String, value: String, tag: String) {
    // Label and value each take half the row. Only the value carries the caller's tag, so tests
    // read the value alone.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            label,
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
        Text(
            value,
            Modifier.weight(1f).testTag(tag),
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.bodyMedium)
    }
}

/** Repli porté par le capital natif visible, avec graduations purement relatives. */
@Composable
internal fun DrawdownView(result: FixtureResult, index: Int) {
    // Recomputed when the equity series, the capital or the shown index changes.
    val drawdown = remember(result.equity, result.fixture.capital, index) {
        visibleDrawdown(result.equity, index, result.fixture.capital)
    }
    val lossColor = MaterialTheme.colorScheme.error
    val gridColor = MaterialTheme.colorScheme.outlineVariant
    // Candle numbers are shown 1-based, so index 0 reads as "Bougie 1".
    val current =
        "Bougie ${index + 1} : ${measuredNumber(drawdown.currentPct)} % sous le pic " +
            "(${measuredNumber(drawdown.currentUnits)} unités)."
    val peakToTrough =
        if (drawdown.maxPct == 0.0) {
            "Pic à creux : 0,00 % · aucun repli visible."
        } else {
            // A negative peakIndex means the peak is the starting capital rather than any candle.
            val peakBar =
                if (drawdown.peakIndex < 0) "départ" else "bougie ${drawdown.peakIndex + 1}"
            "Pic à creux : ${measuredNumber(drawdown.maxPct)} % " +
                "(${measuredNumber(drawdown.maxUnits)} unités). " +
                "${measuredNumber(drawdown.peakEquity)} ($peakBar) → " +
                "${measuredNumber(drawdown.troughEquity)} (bougie ${drawdown.troughIndex + 1})."
        }
    val chartDescription =
        "Drawdown du capital natif, bougies 1 à ${index + 1} sur ${result.equity.size}. " +
            "$current $peakToTrough"

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            "Drawdown · repli depuis le pic",
            color = lossColor,
            style = MaterialTheme.typography.labelLarge)
        Canvas(
            Modifier.fillMaxWidth().height(168.dp).testTag("drawdown_chart").semantics {
                contentDescription = chartDescription
            }
        ) {
            val inset = 5.dp.toPx()
            val drawWidth = (size.width - inset * 2f).coerceAtLeast(0f)
            val drawHeight = (size.height - inset * 2f).coerceAtLeast(0f)
            // With no drawdown, the scale falls back to 1 to avoid dividing by zero. Every point
            // then sits on the top edge.
            val scale = if (drawdown.maxPct > 0.0) drawdown.maxPct else 1.0

            // Three gridlines at the top, middle and bottom mark 0 %, half the maximum and the
            // maximum.
            for (step in 0..2) {
                val y = inset + drawHeight * step / 2f
                drawLine(
                    color = gridColor,
                    start = Offset(inset, y),
                    end = Offset(size.width - inset, y),
                    strokeWidth = 1.dp.toPx())
            }

            val line = Path()
            for (drawdownIndex in 0..index) {
                // x is spread over the whole series' last index, not over index, so the curve
                // covers only the elapsed share of the width. For example, with 11 points and
                // index 4, x is 40 % across. coerceAtLeast(1) keeps a one-point series from
                // dividing by zero.
                val x = inset + drawWidth * drawdownIndex / result.equity.lastIndex.coerceAtLeast(1)
                // y grows downward with the percentage. For example, 4 % on a maximum of 8 % lands
                // halfway down. percentages must hold at least index + 1 entries.
                val y = inset + drawHeight * (drawdown.percentages[drawdownIndex] / scale).toFloat()
                if (drawdownIndex == 0) line.moveTo(x, y) else line.lineTo(x, y)
            }
            // Closes the area between the curve and the top (0 %) edge by going up at the last
            // drawn x and back to the left inset.
            val fill = Path().apply {
                addPath(line)
                val trailingX =
                    inset + drawWidth * index / result.equity.lastIndex.coerceAtLeast(1)
                lineTo(trailingX, inset)
                lineTo(inset, inset)
                close()
            }
            // The translucent fill is painted before the stroke, so the curve stays on top.
            drawPath(fill, lossColor.copy(alpha = 0.10f))
            drawPath(
                line,
                lossColor,
                style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round))

            // The cursor uses the same x and y formulas as the curve's last point, so the dot sits
            // on the curve's end. The vertical line spans the whole plotting height.
            val cursorX = inset + drawWidth * index / result.equity.lastIndex.coerceAtLeast(1)
            val cursorY = inset + drawHeight *
                (drawdown.percentages[index] / scale).toFloat()
            drawLine(
                color = lossColor.copy(alpha = 0.45f),
                start = Offset(cursorX, inset),
                end = Offset(cursorX, size.height - inset),
                strokeWidth = 1.dp.toPx())
            drawCircle(lossColor, radius = 3.dp.toPx(), center = Offset(cursorX, cursorY))
        }
        // The chart itself carries no axis labels, so this line states what the top and bottom
        // mean.
        Text(
            "0 % en haut · maximum visible ${measuredNumber(drawdown.maxPct)} %",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
        // These are the same strings embedded in the chart description, shown as visible text with
        // their own tags.
        Column(
            Modifier.fillMaxWidth().testTag("drawdown_values"),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                current,
                Modifier.testTag("drawdown_current"),
                style = MaterialTheme.typography.bodySmall)
            Text(
                peakToTrough,
                Modifier.testTag("drawdown_peak_to_trough"),
                style = MaterialTheme.typography.bodySmall)
        }
    }
}
