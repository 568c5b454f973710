/*
 * A Compose screen for a CSV backtest lab. It loads a price file or a synthetic example, picks EMA
 * and fee settings, runs or cancels a calculation, exports the result, pins a reference and starts
 * a stress check. CsvLabScreen holds no state of its own: it reads everything from CsvUiState and
 * passes each user action to a callback, so the caller owns every change. Buttons that start work
 * are disabled while state.busy, and the result sections appear only once state.record is
 * non-null. Numbers are shown with csvNumber, and the curve chart keeps its own saveable cursor.
 */
package io.lorlenex.pocket.prototype

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Builds a new French-locale formatter on each call, fixed to exactly two fraction digits, so
 * 10234.5 prints with a grouping separator and a decimal comma as "10 234,50".
 */
private fun csvNumber(value: Double): String =
    NumberFormat.getNumberInstance(Locale.FRANCE).apply {
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }.format(value)

@Composable
fun CsvLabScreen(
    state: CsvUiState,
    onBack: () -> Unit,
    onImport: () -> Unit,
    onExample: () -> Unit,
    onConfigure: (emaPeriod: Int, feeBps: Int) -> Unit,
    onRun: () -> Unit,
    onCancel: () -> Unit,
    onExport: () -> Unit,
    onPin: () -> Unit,
    onStress: () -> Unit,
) {
    // testTagsAsResourceId on the root exposes every descendant testTag as a resource id, so
    // automation outside Compose tests can find views such as csv_run or csv_slider.
    Surface(Modifier.fillMaxSize().semantics { testTagsAsResourceId = true }.testTag("csv_root")) {
        Column(
            Modifier.fillMaxSize().safeDrawingPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The header and the list share the same 600 dp cap and are centred by the parent
            // Column, so on wide screens they stay aligned.
            Row(Modifier.fillMaxWidth().widthIn(max = 600.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onBack, Modifier.testTag("csv_back")) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour")
                }
                Text("Mes données", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                // Export needs a computed record and no work in progress, the same condition as
                // Recalculer.
                IconButton(onExport, Modifier.testTag("csv_export"), enabled = state.record != null && !state.busy) {
                    Icon(Icons.Default.Share, "Exporter le résultat")
                }
            }
            HorizontalDivider()
            // weight(1f) gives the list only the height left under the header, so the content
            // scrolls instead of pushing the header off screen.
            LazyColumn(
                Modifier.weight(1f).widthIn(max = 600.dp).fillMaxWidth().testTag("csv_scroll"),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                item { CsvLabActions(state, onImport, onExample) }
                item { CsvRunActions(state, onRun, onCancel, onConfigure) }
                // Each result block is its own lazy item, and none of them is added while
                // state.record is null.
                state.record?.let { record ->
                    item { CsvRecordHeader(record, state) }
                    item { CsvRecordInfo(record) }
                    item { CsvRecordTable(record) }
                    item { CsvRecordPin(record, state, onPin) }
                    item { CsvRecordStress(record, state, onStress) }
                    item { CsvRecordFooter(record) }
                }
            }
        }
    }
}

/**
 * The tag is placed on the value Text only, so tests read the formatted number without its label.
 */
@Composable
private fun CsvMetric(label: String, value: String, tag: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Text(value, Modifier.testTag(tag), style = MaterialTheme.typography.titleLarge)
    }
}

@Composable
private fun CsvCurves(record: CsvRecord) {
    // The cursor survives configuration changes and is keyed by recordedAt. A newly recorded
    // result therefore starts at the last bar (bars − 1), showing the full curves.
    var cursor by rememberSaveable(record.recordedAt) { mutableIntStateOf(record.bars - 1) }
    val strategyColor = MaterialTheme.colorScheme.primary
    val holdColor = Color(0xFF365FA8)
    // The vertical scale uses both curves, but only up to the cursor, so it follows the visible
    // prefix. Example: equity 10000, 10100, 9950 and hold 10000, 9900, 10050 with cursor 2 give a
    // minimum of 9900 and a maximum of 10100.
    val slice = record.equity.take(cursor + 1) + record.holdEquity.take(cursor + 1)
    // When the slice is empty, both bounds fall back to 10 000.
    val minimum = slice.minOrNull() ?: 10_000.0
    val maximum = slice.maxOrNull() ?: 10_000.0
    Text("Capital / achat-conservation", style = MaterialTheme.typography.titleMedium)
    Text("Bougie ${cursor + 1} / ${record.bars}", Modifier.testTag("csv_cursor"))
    Canvas(Modifier.fillMaxWidth().height(180.dp).testTag("csv_chart").semantics {
        contentDescription = "Capital ${csvNumber(record.equity[cursor])}, achat-conservation ${csvNumber(record.holdEquity[cursor])}, echelle ${csvNumber(minimum)} a ${csvNumber(maximum)}"
    }) {
        // The range is floored at 1.0, so flat curves where minimum equals maximum don't divide by
        // zero.
        val range = (maximum - minimum).coerceAtLeast(1.0)
        listOf(record.equity to strategyColor, record.holdEquity to holdColor).forEach { (points, color) ->
            val path = Path()
            for (i in 0..cursor) {
                // Indices 0..cursor are spread across the full width. coerceAtLeast(1) avoids
                // dividing by zero when cursor is 0, which puts the single point at x = 0.
                val x = (i.toDouble() / cursor.coerceAtLeast(1) * size.width).toFloat()
                // The minimum maps to height − 4 and the maximum to 4, leaving a 4 px margin. With
                // height 188, minimum 9900 and range 200, the value 10000 gives 184 − 0.5 × 180 =
                // 94.
                val y = (size.height - 4 - (points[i] - minimum) / range * (size.height - 8)).toFloat()
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            drawPath(path, color, style = Stroke(2.dp.toPx()))
        }
    }
    Text("${csvNumber(minimum)} à ${csvNumber(maximum)} unités", style = MaterialTheme.typography.bodySmall)
    Text("Stratégie : ${csvNumber(record.equity[cursor])}", color = strategyColor)
    Text("Achat-conservation : ${csvNumber(record.holdEquity[cursor])}", color = holdColor)
    Slider(
        value = cursor.toFloat(),
        onValueChange = { cursor = it.roundToInt().coerceIn(0, record.bars - 1) },
        Modifier.testTag("csv_slider"),
        valueRange = 0f..(record.bars - 1).toFloat(),
    )
}

@Composable
private fun CsvLabActions(state: CsvUiState, onImport: () -> Unit, onExample: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Un fichier CSV avec les colonnes timestamp et close, 60 à 5000 bougies, 1 Mio au plus.", style = MaterialTheme.typography.bodyMedium)
        Button(onImport, Modifier.fillMaxWidth().testTag("csv_import"), enabled = !state.busy) { Text("Importer un CSV") }
        OutlinedButton(onExample, Modifier.fillMaxWidth().testTag("csv_example"), enabled = !state.busy) { Text("Charger l'exemple synthétique") }
    }
}

@Composable
private fun CsvRunActions(state: CsvUiState, onRun: () -> Unit, onCancel: () -> Unit, onConfigure: (Int, Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Setting changes go out through onConfigure and are locked while busy. They don't alter
        // the shown record until a recalculation.
        SettingChoices(state.ema, state.fee, !state.busy, "csv_", onConfigure)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Recalculer needs a loaded record. Annuler is enabled only while busy and not saving,
            // so a save in progress can't be cancelled from here.
            Button(onRun, Modifier.weight(1f).testTag("csv_run"), enabled = state.record != null && !state.busy) { Text("Recalculer") }
            OutlinedButton(onCancel, Modifier.weight(1f).testTag("csv_cancel"), enabled = state.busy && !state.saving) { Text("Annuler") }
        }
        Text(state.status, Modifier.testTag("csv_status"), style = MaterialTheme.typography.titleSmall)
        state.error?.let { Text(it, Modifier.testTag("csv_error"), color = MaterialTheme.colorScheme.error) }
        // The bar fraction is progress / 9f, so progress 3 fills a third and 9 fills it
        // completely. The bar is hidden while progress is 0.
        if (state.busy && state.progress > 0) LinearProgressIndicator({ state.progress / 9f }, Modifier.fillMaxWidth().testTag("csv_progress"))
    }
}

@Composable
private fun CsvRecordHeader(record: CsvRecord, state: CsvUiState) {
    Column {
        Text(record.filename, Modifier.testTag("csv_filename"), style = MaterialTheme.typography.titleLarge)
        if (record.example) Text("Exemple synthétique", Modifier.testTag("csv_example_marker"), style = MaterialTheme.typography.labelMedium)
        Text("EMA ${record.ema} · frais ${record.fee} bps par côté", Modifier.testTag("csv_settings"), style = MaterialTheme.typography.bodyMedium)
        // Shown when the selected settings differ from those the record was computed with. For
        // example, a record with EMA 20 and a state with EMA 50 keeps this hint until Recalculer
        // produces a new record.
        if (record.ema != state.ema || record.fee != state.fee) {
            Text("Réglages choisis : EMA ${state.ema} · ${state.fee} bps. Recalculez pour les appliquer.", style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun CsvRecordInfo(record: CsvRecord) {
    Column {
        Text("${record.bars} bougies", Modifier.testTag("csv_bars"), style = MaterialTheme.typography.titleMedium)
        Text("Évaluation dès ${record.dataset.getString("evaluationTimestamp")}", style = MaterialTheme.typography.bodySmall)
        Text("Dernière bougie ${record.dataset.getString("lastTimestamp")}", style = MaterialTheme.typography.bodySmall)
        // Only the first 12 characters of the stored fileSha256 string are shown, followed by an
        // ellipsis.
        Text("Empreinte du fichier ${record.dataset.getString("fileSha256").take(12)}…", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun CsvRecordTable(record: CsvRecord) {
    Column {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Index 0 maps to "strategy" and index 1 to "hold", which produces paired tags such as
            // csv_strategy_pnl and csv_hold_pnl for the two columns.
            listOf("Stratégie" to record.strategy, "Achat-conservation" to record.benchmark).forEachIndexed { index, (title, metrics) ->
                val side = if (index == 0) "strategy" else "hold"
                Column(Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.titleMedium)
                    CsvMetric("Capital final", csvNumber(metrics.getDouble("equityFinal")), "csv_${side}_equity")
                    CsvMetric("Rendement", "${csvNumber(metrics.getDouble("pnlPct"))} %", "csv_${side}_pnl")
                    CsvMetric("Baisse maximale", "${csvNumber(metrics.getDouble("maxDrawdownPct"))} %", "csv_${side}_drawdown")
                    CsvMetric("Transactions", "${metrics.getInt("trades")}", "csv_${side}_trades")
                }
            }
        }
        // When csvNetDrawdown or csvCashTime returns null, the metric shows "Non calculé" instead
        // of a number.
        CsvMetric("Baisse après frais", csvNetDrawdown(record)?.let { "${csvNumber(it)} %" } ?: "Non calculé", "csv_net_drawdown")
        CsvMetric("Temps en cash", csvCashTime(record)?.let { "${csvNumber(it)} %" } ?: "Non calculé", "csv_cash_time")
        CsvCurves(record)
    }
}

@Composable
private fun CsvRecordPin(record: CsvRecord, state: CsvUiState, onPin: () -> Unit) {
    // The comparison controls receive !state.busy, so pinning follows the same lock as the other
    // actions.
    Column { CsvComparison(record, state.reference, !state.busy, onPin) }
}

@Composable
private fun CsvRecordStress(record: CsvRecord, state: CsvUiState, onStress: () -> Unit) {
    // The stress section gets the current state.stress and is likewise disabled while busy.
    Column { CsvFragility(record, state.stress, !state.busy, onStress) }
}

@Composable
private fun CsvRecordFooter(record: CsvRecord) {
    // recordedAt is treated as epoch milliseconds and formatted as a short French date and time.
    Text(
        "Enregistré le ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.FRANCE).format(Date(record.recordedAt))}. " +
            "Test historique sur vos données, pas une prévision.",
        Modifier.testTag("csv_footer"),
        style = MaterialTheme.typography.bodySmall,
    )
}
