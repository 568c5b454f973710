/*
 * Draws a settings sensitivity panel. A button asks the host to run a comparison, and progress and
 * a notice appear while it runs. Once exactly nine results exist, it shows a 3×3 grid of EMA
 * periods against fee levels, with a metric switch, a detail card for the selected cell and a
 * summary line. The chosen metric and the selected cell live in rememberSaveable state. Clicking a
 * cell changes the detail card, whose button passes that cell's settings back through onConfigure.
 * It also defines positionAfterBar, which checks whether a bar index falls inside any logged
 * trade.
 */
package io.lorlenex.pocket.prototype

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Returns true when some trade satisfies entryIndex <= index < exitIndex, so the exit bar itself
 * counts as out of position. For a trade from 3 to 6, indices 3, 4 and 5 are true and 6 is false.
 * An empty tradeLog gives false.
 */
fun FixtureResult.positionAfterBar(index: Int): Boolean = tradeLog.any {
    index >= it.entryIndex && index < it.exitIndex
}

@Composable
fun SensitivitySection(
    state: PocketUiState,
    onCompare: () -> Unit,
    onConfigure: (ExperimentSettings) -> Unit,
) {
    // Metric codes are 0 for net return, 1 for the difference against buy-and-hold and 2 for
    // maximum drawdown. They match the segment titles by position.
    var metric by rememberSaveable { mutableIntStateOf(0) }
    // Starts at 4, the centre cell (row 1, column 1) of the grid. It is read only when the grid is
    // shown, and clicks set it only to values 0 through 8.
    var selected by rememberSaveable { mutableIntStateOf(4) }
    val rows = state.sensitivityResults
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("sensitivity_section"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "Sensibilité des réglages",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.semantics { heading() },
        )
        Text(
            "3 périodes EMA × 3 niveaux de frais",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Disabled while state.workerBusy is true. The apply button further down follows the same
        // rule.
        OutlinedButton(
            onClick = onCompare,
            enabled = !state.workerBusy,
            shape = RoundedCornerShape(8.dp),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .testTag("compare_settings"),
        ) {
            Icon(Icons.Filled.PlayArrow, null, Modifier.padding(end = 8.dp))
            // The label changes as soon as the result list is non-empty, even if it is only partly
            // filled.
            Text(if (rows.isEmpty()) "Comparer les 9 réglages" else "Recalculer la comparaison")
        }
        if (state.sensitivityRunning) {
            // The fraction divides by a fixed 9, the grid size, so 3 completed runs give about
            // 0.33.
            LinearProgressIndicator(
                progress = { state.sensitivityCompleted / 9f },
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                "${state.sensitivityCompleted} / 9 calculs CPU",
                modifier = Modifier.testTag("sensitivity_progress"),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        state.sensitivityNotice?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("sensitivity_notice"),
            )
        }
        // The grid and detail card need exactly nine results, so a partial list shows none of
        // them. This keeps rows[index] and rows[selected] in range. The row * 3 + col index
        // assumes three EMA periods and three fee levels.
        if (rows.size == 9) {
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                listOf("Rendement", "Vs achat", "Baisse").forEachIndexed { index, title ->
                    SegmentedButton(
                        selected = metric == index,
                        onClick = { metric = index },
                        shape = SegmentedButtonDefaults.itemShape(index, 3),
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .testTag("grid_metric_$index"),
                        icon = {},
                        label = { Text(title) },
                    )
                }
            }
            Text(
                when (metric) {
                    0 -> "Rendement net (%)"
                    1 -> "Écart vs achat-conservation (points de %)"
                    else -> "Baisse maximale (%) : moins est mieux"
                },
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The header uses the same 0.6 and 1 weights as the data rows, so labels line up
                // with the cells below.
                Text("EMA", Modifier.weight(0.6f), style = MaterialTheme.typography.labelSmall)
                ExperimentSettings.FEE_BPS.forEach {
                    Text(
                        "${"%.2f".format(Locale.FRANCE, it / 100.0)} %",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.labelSmall,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            ExperimentSettings.EMA_PERIODS.forEachIndexed { row, period ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The 20dp top padding matches the cells' vertical text padding, so the period
                    // lines up with the cell values.
                    Text(
                        period.toString(),
                        Modifier.weight(0.6f).padding(top = 20.dp),
                        style = MaterialTheme.typography.labelLarge,
                    )
                    ExperimentSettings.FEE_BPS.forEachIndexed { col, fee ->
                        val index = row * 3 + col
                        val result = rows[index]
                        val value = when (metric) {
                            0 -> result.pnlPct
                            // This gives a difference in percentage points. A return of 4.0
                            // against a buy-and-hold return of 6.5 gives -2.5.
                            1 -> result.pnlPct - result.buyHold.pnlPct
                            else -> result.maxDrawdownPct
                        }
                        val selectedCell = selected == index
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 60.dp)
                                .testTag("grid_${period}_$fee")
                                .semantics {
                                    // The screen-reader text gives the period, the fee as a
                                    // percent, the formatted value and a unit. The unit is
                                    // "points" for metric 1 and "%" otherwise.
                                    contentDescription =
                                        "EMA $period, frais ${fee / 100.0} %, ${value.decimal()} " +
                                            if (metric == 1) "points" else "%"
                                },
                            color = if (selectedCell)
                                MaterialTheme.colorScheme.secondaryContainer
                            else MaterialTheme.colorScheme.surfaceVariant,
                            shape = RoundedCornerShape(6.dp),
                            border = BorderStroke(
                                if (selectedCell) 2.dp else 1.dp,
                                if (selectedCell) MaterialTheme.colorScheme.secondary
                                else MaterialTheme.colorScheme.outlineVariant,
                            ),
                            onClick = { selected = index },
                        ) {
                            Text(
                                value.decimal(),
                                modifier = Modifier.padding(horizontal = 3.dp, vertical = 20.dp),
                                style = MaterialTheme.typography.labelMedium,
                                color = when {
                                    // Negative values are coloured as errors only for return and
                                    // the difference. Drawdown always uses onSurface, whatever its
                                    // sign.
                                    metric != 2 && value < 0.0 -> MaterialTheme.colorScheme.error
                                    else -> MaterialTheme.colorScheme.onSurface
                                },
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
            // Always within 0 to 8 here, because the default is 4 and clicks set only grid
            // indices.
            val chosen = rows[selected]
            Column(
                Modifier.testTag("grid_selection"),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Shows the fixture's own period and fee, converted from basis points to a
                // two-decimal percent, rather than the grid header values.
                Text(
                    "EMA ${chosen.fixture.emaPeriod} · ${"%.2f".format(Locale.FRANCE, chosen.fixture.feeBps / 100)} % de frais",
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    "${chosen.trades} transactions · ${chosen.maxDrawdownPct.decimal()} % de baisse max.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Rebuilds ExperimentSettings from the selected fixture, converting feeBps with
                // toInt, which drops any fractional part.
                OutlinedButton(
                    onClick = {
                        onConfigure(
                            ExperimentSettings(
                                chosen.fixture.emaPeriod,
                                chosen.fixture.feeBps.toInt(),
                            ),
                        )
                    },
                    enabled = !state.workerBusy,
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("grid_apply"),
                ) { Text("Se placer sur cette carte") }
            }
            // Counts only results with strictly positive pnlPct, so a result of exactly zero is
            // not counted as positive.
            Text(
                "${rows.count { it.pnlPct > 0.0 }} / 9 réglages positifs sur ce même terrain synthétique. " +
                    "Ce n'est pas une probabilité de gain. " +
                    "Comparaison de session, sans modifier vos deux essais enregistrés.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.testTag("grid_scope"),
            )
        }
    }
}

/**
 * Formats with one decimal and a French decimal comma, for example -2.345 becomes "-2,3".
 */
private fun Double.decimal(): String = "%.1f".format(Locale.FRANCE, this)
