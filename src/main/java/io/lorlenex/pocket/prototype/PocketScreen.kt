/*
 * Draws the fixture screen as one LazyColumn of header, settings, result, an optional comparison
 * of the two saved trials, replay, details and the sensitivity grid, with a TabRow above whose
 * selection follows the scroll position. All data is read from PocketViewModel.state and each user
 * action goes back through a model method such as configure, run, cancel, replay or toggleDetails,
 * so these composables keep no state of their own beyond scroll. The tab index is derived from the
 * first visible item, so any item added before the replay section must keep replaySectionIndex in
 * step. SettingChoices and ChoiceRow build the preset rows with test tags made from a prefix and
 * the value.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** A drawable of this app looked up by name (the tab icons are not in R.java). */
@Composable
internal fun appVectorPainter(name: String): Painter {
    // The context is captured outside remember so the lookup can run once per name.
    val context = LocalContext.current
    // getIdentifier resolves the drawable by name at run time; keying remember on name avoids
    // repeating that lookup on each recomposition.
    return painterResource(remember(name) { context.resources.getIdentifier(name, "drawable", context.packageName) })
}

/** The fixture screen: settings, run, result, comparison of the two saved trials, replay, details, grid. */
@Composable
fun PocketScreen(model: PocketViewModel, onOpenData: () -> Unit) {
    val state = model.state
    val scroll = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // trials is newest first, so the first entry is the latest run; with no history there is no
    // replay item.
    val newest = state.trials.firstOrNull()?.result
    // Recomputed only when the history changes, not at each replay step.
    val compared = remember(state.trials) {
        // Only with exactly two trials is a comparison built, the older one passed first and the
        // newer second; any other count gives null and no comparison item.
        if (state.trials.size == 2) compareMeasuredTrials(state.trials[1].result, state.trials[0].result) else null
    }
    // Items: 0 header, 1 settings, 2 result, [3 comparison], then replay.
    val replaySectionIndex = if (compared == null) 3 else 4
    // The remember keys restart the derivation when the replay index moves. Example: with a
    // comparison, replay is item 4, so first indices 2 and 3 select tab 1 and 4 onward selects tab
    // 2; without it, item 3 already selects tab 2.
    val selectedSection = remember(scroll, replaySectionIndex) {
        // derivedStateOf only signals a change when the tab index itself changes, so scrolling
        // inside one item does not recompose the TabRow.
        derivedStateOf {
            when {
                scroll.firstVisibleItemIndex >= replaySectionIndex -> 2
                scroll.firstVisibleItemIndex >= 2 -> 1
                else -> 0
            }
        }
    }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            TabRow(selectedTabIndex = selectedSection.value) {
                // The tabs get the same scroll state and replay index that decide selectedSection,
                // plus whether a result exists.
                PocketScreenTabs(scope, scroll, newest != null, replaySectionIndex, selectedSection)
            }
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth().testTag("pocket_scroll"),
                state = scroll,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                item { PocketHeader(state) }
                item { PocketSettings(state, model, onOpenData) }
                item { PocketResult(state) }
                // Adding this item shifts replay from item 3 to item 4, which is why
                // replaySectionIndex depends on compared.
                compared?.let { item { PocketTrialComparison(it) } }
                // The replay follows the newest saved trial rather than state.result, so it still
                // shows when the latest outcome is a FixtureFailure.
                newest?.let { result -> item { PocketReplay(result, state.scrubIndex, model::replay) } }
                (state.result as? FixtureResult)?.let { result -> item { PocketDetails(result, state.detailsExpanded, model::toggleDetails) } }
                // The sensitivity section is always the last item, whatever the history holds.
                item { SensitivitySection(state, onCompare = model::compareSettings, onConfigure = model::configure) }
            }
        }
    }
}

/**
 * Fixed text apart from historyNotice, which appears in the error color only when set. The fixture
 * figures are literals here and are not read from any result.
 */
@Composable
private fun PocketHeader(state: PocketUiState) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(stringResource(R.string.app_name), Modifier.testTag("title").semantics { heading() }, style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.prototype), Modifier.testTag("prototype"), style = MaterialTheme.typography.bodyMedium)
        Text(stringResource(R.string.simulation_notice), style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.no_account), style = MaterialTheme.typography.bodySmall)
        state.historyNotice?.let {
            Text(it, Modifier.testTag("history_notice"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        HorizontalDivider()
        Text(stringResource(R.string.fixture_title), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.fixture_id, "pocket_ema_cash_v2"), style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.fixture_summary, 240, "1 h", measuredNumber(10_000.0)), style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.fixture_rule), style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.evaluation_start, 56), style = MaterialTheme.typography.bodySmall)
    }
}

/** The EMA and fee presets as two segmented rows; tags are `<prefix>ema_<n>` and `<prefix>fee_<n>`. */
@Composable
internal fun SettingChoices(ema: Int, fee: Int, enabled: Boolean, tagPrefix: String, onChoose: (ema: Int, fee: Int) -> Unit) {
    // Each row changes one value and passes the other unchanged, so onChoose always receives a
    // full EMA and fee pair.
    ChoiceRow("Période EMA", ExperimentSettings.EMA_PERIODS, ema, enabled, "${tagPrefix}ema_", { "$it" }) { onChoose(it, fee) }
    ChoiceRow("Frais par côté", ExperimentSettings.FEE_BPS, fee, enabled, "${tagPrefix}fee_", { "$it bps" }) { onChoose(ema, it) }
}

/**
 * One segmented row; a button is selected when its value equals chosen, so a chosen value outside
 * values leaves no button selected. itemShape uses index and size to round only the outer ends.
 */
@Composable
private fun ChoiceRow(title: String, values: List<Int>, chosen: Int, enabled: Boolean, tagPrefix: String, label: (Int) -> String, onPick: (Int) -> Unit) {
    Text(title, style = MaterialTheme.typography.labelLarge)
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        values.forEachIndexed { index, value ->
            SegmentedButton(
                selected = value == chosen,
                onClick = { onPick(value) },
                shape = SegmentedButtonDefaults.itemShape(index, values.size),
                enabled = enabled,
                modifier = Modifier.testTag(tagPrefix + value),
                label = { Text(label(value)) },
            )
        }
    }
}

@Composable
private fun PocketSettings(state: PocketUiState, model: PocketViewModel, onOpenData: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The presets are locked by the same workerBusy flag that disables run and enables cancel,
        // so settings cannot change under a running worker.
        SettingChoices(state.settings.emaPeriod, state.settings.feeBps, !state.workerBusy, "") { ema, fee ->
            model.configure(ExperimentSettings(ema, fee))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(model::run, Modifier.weight(1f).testTag("run"), enabled = !state.workerBusy) { Text(stringResource(R.string.run_fixture)) }
            OutlinedButton(model::cancel, Modifier.weight(1f).testTag("cancel"), enabled = state.workerBusy) { Text(stringResource(R.string.cancel_run)) }
        }
        // waiting marks a cancel asked for while the worker has not yet returned; it picks the
        // waiting status and note over the plain cancelled ones.
        val waiting = state.phase == RunPhase.CANCELLED && state.workerBusy
        val status = when (state.phase) {
            // Restoring and saving use inline French text; the other phases use string resources.
            RunPhase.RESTORING -> "Lecture de l'historique local"
            RunPhase.IDLE -> stringResource(R.string.status_idle)
            RunPhase.RUNNING -> stringResource(R.string.status_running)
            RunPhase.SAVING -> "Enregistrement local"
            RunPhase.COMPLETED -> stringResource(R.string.status_completed)
            RunPhase.ERROR -> stringResource(R.string.status_error)
            RunPhase.CANCELLED -> stringResource(if (waiting) R.string.status_cancelled_waiting else R.string.status_cancelled)
        }
        Text(status, Modifier.testTag("status"), style = MaterialTheme.typography.titleSmall)
        if (state.phase == RunPhase.CANCELLED) {
            Text(stringResource(if (waiting) R.string.cancel_waiting_note else R.string.cancelled_note), style = MaterialTheme.typography.bodySmall)
        }
        // Shown only when the displayed trial was read back from local history rather than run in
        // this session.
        if (state.restoredFromHistory) Text("Dernier essai restauré depuis l'historique local.", style = MaterialTheme.typography.bodySmall)
        OutlinedButton(onOpenData, Modifier.fillMaxWidth().testTag("open_data")) { Text("Mes données") }
    }
}

@Composable
private fun PocketResult(state: PocketUiState) {
    Column(Modifier.testTag("result_section"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // With no outcome yet (null) neither branch matches and the column stays empty.
        when (val result = state.result) {
            is FixtureFailure -> {
                // A failure shows its code and message, and states that no audit is available.
                Text(stringResource(R.string.error_code, result.errorCode), Modifier.testTag("error_code"), color = MaterialTheme.colorScheme.error)
                Text(result.message, Modifier.testTag("error_message"))
                Text(stringResource(R.string.audit_unavailable), Modifier.testTag("audit"), style = MaterialTheme.typography.bodySmall)
            }
            is FixtureResult -> {
                OutcomeSummary(result)
                Text(stringResource(R.string.metrics_title), style = MaterialTheme.typography.titleMedium)
                TrialDifference(stringResource(R.string.equity_final), stringResource(R.string.units, measuredNumber(result.equityFinal)), "equity_final")
                TrialDifference(stringResource(R.string.pnl), stringResource(R.string.percent, measuredNumber(result.pnlPct, signed = true)), "pnl")
                TrialDifference(stringResource(R.string.drawdown), stringResource(R.string.percent, measuredNumber(result.maxDrawdownPct)), "drawdown")
                TrialDifference(stringResource(R.string.trade_count), "${result.trades}", "trade_count")
                Text(stringResource(R.string.comparison_title), style = MaterialTheme.typography.titleMedium)
                // Text and color both switch on matches; on a mismatch the names of the differing
                // fields are joined with commas.
                Text(
                    if (result.matches) stringResource(R.string.comparison_match)
                    else stringResource(R.string.comparison_mismatch, result.mismatches.joinToString(", ")),
                    Modifier.testTag("comparison_status"),
                    color = if (result.matches) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                )
                Text(stringResource(R.string.comparison_fields, result.checkedFields), Modifier.testTag("comparison_fields"), style = MaterialTheme.typography.bodySmall)
                Text("Coût des frais", style = MaterialTheme.typography.titleMedium)
                TrialDifference("Stratégie sans frais", stringResource(R.string.units, measuredNumber(result.costs.strategyNoFeeEquityFinal)), "cost_strategy_no_fee")
                TrialDifference("Frais de la stratégie", stringResource(R.string.units, measuredNumber(result.costs.strategyEquityReduction)), "cost_strategy")
                TrialDifference("Achat-conservation sans frais", stringResource(R.string.units, measuredNumber(result.costs.buyHoldNoFeeEquityFinal)), "cost_buyhold_no_fee")
                TrialDifference("Frais de l'achat-conservation", stringResource(R.string.units, measuredNumber(result.costs.buyHoldEquityReduction)), "cost_buyhold")
                Text(stringResource(R.string.trades_title), style = MaterialTheme.typography.titleMedium)
                // With an empty log only this line shows and the loop below draws nothing.
                if (result.tradeLog.isEmpty()) Text(stringResource(R.string.no_trades), Modifier.testTag("no_trades"))
                result.tradeLog.forEachIndexed { index, trade ->
                    Column(Modifier.testTag("trade_$index")) {
                        // Any side other than "long" is labelled short.
                        Text(
                            stringResource(R.string.trade_title, index + 1) + " · " +
                                stringResource(if (trade.side == "long") R.string.side_long else R.string.side_short),
                            style = MaterialTheme.typography.labelLarge,
                        )
                        // Bar indices are zero-based in the result and shown one-based, so
                        // entryIndex 0 reads as bar 1.
                        Text(stringResource(R.string.trade_entry, trade.entryIndex + 1, measuredNumber(trade.entryPrice)), style = MaterialTheme.typography.bodySmall)
                        Text(stringResource(R.string.trade_exit, trade.exitIndex + 1, measuredNumber(trade.exitPrice)), style = MaterialTheme.typography.bodySmall)
                        Text(
                            stringResource(R.string.percent, measuredNumber(trade.pnlPct, signed = true)) + " · " +
                                stringResource(R.string.trade_reason, trade.reason),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Text(stringResource(R.string.audit_saved), Modifier.testTag("audit"), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun PocketTrialComparison(difference: MeasuredTrialComparison) {
    // A plus sign is added only above zero, so 0 prints as "0" and -2 as "-2".
    fun signed(value: Int) = if (value > 0) "+$value" else "$value"
    // Each metric delta may be null; that row then shows this text instead of a number.
    val withheld = "Non comparable"
    Column(Modifier.testTag("trial_comparison"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Deux derniers essais", style = MaterialTheme.typography.titleMedium)
        TrialDifference("EMA", signed(difference.emaPeriodDelta), "diff_ema")
        TrialDifference("Frais", "${measuredNumber(difference.feeBpsDelta, signed = true)} bps", "diff_fee")
        TrialDifference("Capital final", difference.equityDelta?.let { "${measuredNumber(it, signed = true)} unités" } ?: withheld, "diff_equity")
        TrialDifference("Rendement", difference.pnlPointDelta?.let { "${measuredNumber(it, signed = true)} points" } ?: withheld, "diff_pnl")
        TrialDifference("Baisse maximale", difference.drawdownPointDelta?.let { "${measuredNumber(it, signed = true)} points" } ?: withheld, "diff_drawdown")
        TrialDifference("Transactions", difference.tradesDelta?.let(::signed) ?: withheld, "diff_trades")
        // When the trials are not comparable, the differing conditions are listed as well.
        if (!difference.comparable) TrialDifference("Conditions", difference.contextDifferences.joinToString(", "), "diff_context")
        difference.attributionWarning?.let {
            Text(it, Modifier.testTag("diff_warning"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun PocketReplay(result: FixtureResult, index: Int, onReplay: (Int) -> Unit) {
    // Colors are read here because MaterialTheme cannot be read inside the Canvas draw lambda.
    val equityColor = MaterialTheme.colorScheme.primary
    val closeColor = MaterialTheme.colorScheme.secondary
    Column(Modifier.testTag("replay_section"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.replay_label), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.chart_title), style = MaterialTheme.typography.labelLarge)
        // The accessibility text gives the one-based bar and the total count, e.g. "51 of 300"
        // style values for index 50.
        val description = stringResource(R.string.chart_accessibility, index + 1, result.equity.size)
        Canvas(Modifier.fillMaxWidth().height(160.dp).testTag("replay_chart").semantics { contentDescription = description }) {
            // Each series has its own scale over the whole trial, so the curves only grow as the index moves.
            listOf(result.equity to equityColor, result.close to closeColor).forEach { (points, color) ->
                val low = points.min()
                // The range is floored at 1e-9 so a flat series does not divide by zero. Points
                // map between 4 px from the bottom (minimum) and 4 px from the top (maximum); with
                // height 160 a mid-range point lands at 160 - 4 - 0.5 * 152 = 80.
                val range = (points.max() - low).coerceAtLeast(1e-9)
                val path = Path()
                // Only points 0..index are drawn, while x divides by the last index of the whole
                // trial, so the curve grows from left to right as the index moves.
                for (i in 0..index) {
                    // lastIndex is floored at 1 so a one-point series does not divide by zero.
                    // Example: 300 points, width 600 and i = 150 give x = 600 * 150 / 299 ≈ 301.
                    val x = size.width * i / result.equity.lastIndex.coerceAtLeast(1)
                    val y = (size.height - 4 - (points[i] - low) / range * (size.height - 8)).toFloat()
                    // The first point starts the path; each later one extends it with a straight
                    // segment.
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                drawPath(path, color, style = Stroke(2.dp.toPx()))
            }
        }
        Text(stringResource(R.string.equity_label), color = equityColor, style = MaterialTheme.typography.labelSmall)
        Text(stringResource(R.string.close_label), color = closeColor, style = MaterialTheme.typography.labelSmall)
        Text(
            stringResource(R.string.range_units, measuredNumber(result.equity.min()), measuredNumber(result.equity.max())),
            style = MaterialTheme.typography.bodySmall,
        )
        // The slider's float is rounded to the nearest bar before it reaches onReplay; the shown
        // position comes back as index from state.
        Slider(
            value = index.toFloat(),
            onValueChange = { onReplay(it.roundToInt()) },
            modifier = Modifier.testTag("replay_slider"),
            valueRange = 0f..result.equity.lastIndex.toFloat(),
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Disabled at bar 0, and the next button at lastIndex, so neither asks for an index
            // outside the series; valueRange keeps the slider within the same bounds.
            TextButton({ onReplay(index - 1) }, Modifier.testTag("previous_bar"), enabled = index > 0) { Text(stringResource(R.string.previous_bar)) }
            TextButton({ onReplay(index + 1) }, Modifier.testTag("next_bar"), enabled = index < result.equity.lastIndex) { Text(stringResource(R.string.next_bar)) }
        }
        Text(stringResource(R.string.replay_index, index + 1, result.equity.size), Modifier.testTag("replay_index"))
        Text(stringResource(R.string.equity_at_bar, measuredNumber(result.equity[index])), Modifier.testTag("equity_at_bar"))
        Text(stringResource(R.string.close_at_bar, measuredNumber(result.close[index])), Modifier.testTag("close_at_bar"))
        // Shows whether a position is held after the current bar, as decided by positionAfterBar.
        Text(if (result.positionAfterBar(index)) "En position" else "En cash", Modifier.testTag("replay_position"))
        DrawdownView(result, index)
    }
}

@Composable
private fun PocketDetails(result: FixtureResult, expanded: Boolean, onToggle: () -> Unit) {
    Column(Modifier.testTag("details_section"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(R.string.details_title), style = MaterialTheme.typography.titleMedium)
        TextButton(onToggle, Modifier.testTag("details_toggle")) {
            Text(stringResource(if (expanded) R.string.details_expanded else R.string.details_collapsed))
        }
        if (expanded) {
            // Each label is paired with an identity key; getValue throws if result.identity lacks
            // that key.
            listOf(
                R.string.engine_hash to "engineSourceSha256",
                R.string.adapter_hash to "adapterSourceSha256",
                R.string.dataset_hash to "datasetSha256",
                R.string.request_hash to "requestSha256",
            ).forEach { (label, key) ->
                Text(stringResource(label, result.identity.getValue(key)), Modifier.testTag("details_$key"), style = MaterialTheme.typography.bodySmall)
            }
            Text(stringResource(R.string.platform, result.platform), Modifier.testTag("details_platform"), style = MaterialTheme.typography.bodySmall)
            Text(stringResource(R.string.elapsed, result.elapsedMicros), Modifier.testTag("details_elapsed"), style = MaterialTheme.typography.bodySmall)
        }
    }
}
