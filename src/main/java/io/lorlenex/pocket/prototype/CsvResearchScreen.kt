/*
 * Renders two research panels for CSV backtest records: a side-by-side A/B comparison of a pinned
 * reference against the current record, and a stress grid of EMA rows by fee columns. Both panels
 * always draw a header and an action button, then return early when there is nothing to show. The
 * caller owns the reference and the report and handles onPin and onRun. Every number goes through
 * researchNumber. The stress panel keeps its metric and selected-cell choices in saveable state.
 */
package io.lorlenex.pocket.prototype

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import java.util.Locale

/**
 * Uses the French locale, so the decimal separator is a comma, and keeps one or two fraction
 * digits: 2.0 becomes "2,0" and 0.5 becomes "0,5". A new formatter is built on every call.
 */
private fun researchNumber(n: Double): String =
    NumberFormat.getNumberInstance(Locale.FRANCE).apply {
        minimumFractionDigits = 1
        maximumFractionDigits = 2
    }.format(n)

/**
 * Column A is the pinned reference and column B is the current record. onPin is the only action,
 * and its label changes once a reference exists.
 */
@Composable fun CsvComparison(current:CsvRecord,reference:CsvRecord?,enabled:Boolean,onPin:()->Unit) {
    HorizontalDivider(); Spacer(Modifier.height(12.dp))
    Text("Deux expériences",style=MaterialTheme.typography.titleLarge)
    OutlinedButton(onClick=onPin, enabled=enabled, modifier=Modifier.fillMaxWidth().testTag("csv_pin")) {
        Icon(Icons.Default.Add,null); Spacer(Modifier.width(8.dp)); Text(if(reference==null) "Conserver comme A" else "Remplacer la référence A")
    }
    // Returning early from a composable skips everything below, so without a reference only the
    // header and button render.
    if(reference==null) return
    // The result of csvComparable sets the colour of the label and also decides whether the delta
    // section at the end is drawn.
    val comparable=csvComparable(reference,current)
    Text(if(comparable)"Mêmes données et moteur" else "Données ou moteur différents : comparaison non équivalente",
        color=if(comparable)MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
        style=MaterialTheme.typography.labelMedium,modifier=Modifier.testTag("csv_comparability"))
    Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(12.dp),verticalAlignment=Alignment.Top) {
        listOf("A" to reference,"B" to current).forEach { (name,record) ->
            Column(Modifier.weight(1f).testTag("csv_comparison_$name"),horizontalAlignment=Alignment.Start,verticalArrangement=Arrangement.Top) {
                Text(name,style=MaterialTheme.typography.headlineSmall)
                Text(record.filename,style=MaterialTheme.typography.bodySmall)
                // fee is divided by 100 before the percent sign, so a fee of 10 shows as "0,1 %".
                Text("EMA ${record.ema} / ${researchNumber(record.fee/100.0)} %",style=MaterialTheme.typography.labelMedium)
                Text("Rendement",style=MaterialTheme.typography.labelSmall)
                Text("${researchNumber(record.strategy.getDouble("pnlPct"))} %",style=MaterialTheme.typography.titleMedium)
                Text("Baisse après frais",style=MaterialTheme.typography.labelSmall)
                // csvNetDrawdown and csvCashTime may return null, which shows as "Non calculé"
                // instead of a number.
                Text(csvNetDrawdown(record)?.let { "${researchNumber(it)} %" } ?: "Non calculé",style=MaterialTheme.typography.titleMedium)
                Text("Temps en cash",style=MaterialTheme.typography.labelSmall)
                Text(csvCashTime(record)?.let { "${researchNumber(it)} %" } ?: "Non calculé",style=MaterialTheme.typography.titleMedium)
            }
        }
    }
    if(comparable) {
        // The value is positive when B beats A: a pnlPct of 5.0 for B and 3.5 for A gives "1,5"
        // points.
        val delta=current.strategy.getDouble("pnlPct")-reference.strategy.getDouble("pnlPct")
        Text("Écart B − A : ${researchNumber(delta)} points de rendement",modifier=Modifier.testTag("csv_comparison_delta"))
        // The warning appears only when both values differ; a change in EMA alone or in fee alone
        // shows no warning.
        if(current.ema!=reference.ema&&current.fee!=reference.fee)
            Text("EMA et frais modifiés ensemble : effets non isolés.",style=MaterialTheme.typography.bodySmall)
    }
}

/**
 * report is the last stress result, which may belong to another record; onRun asks the caller to
 * compute a new one.
 */
@Composable fun CsvFragility(record:CsvRecord,report:CsvStress?,enabled:Boolean,onRun:()->Unit) {
    HorizontalDivider(); Spacer(Modifier.height(12.dp))
    Text("Détecteur de fragilité",style=MaterialTheme.typography.titleLarge)
    Text("9 scénarios / mêmes données",style=MaterialTheme.typography.labelMedium)
    // This text is built from record.ema and fixed fee steps, while the grid below uses
    // report.emas and report.fees.
    Text("EMA ${record.ema-2}, ${record.ema}, ${record.ema+2} · frais +0, +10, +25 bps par côté",style=MaterialTheme.typography.bodySmall)
    Button(onRun,enabled=enabled,modifier=Modifier.fillMaxWidth().testTag("csv_stress")) { Text("Calculer") }
    if(report==null) return
    // When the report's base record has a different run key from the shown record, only the notice
    // renders and no grid is drawn.
    if(csvRunKey(report.base)!=csvRunKey(record)) {
        Text("Le dernier test porte sur un autre rapport. Résultat conservé, non appliqué ici.",
            style=MaterialTheme.typography.bodySmall,modifier=Modifier.testTag("csv_stress_stale")); return
    }
    // metric chooses the shown value (0 pnl, 1 drawdown, 2 cash). selected is keyed on
    // completedAt, so each newly completed report resets it to 3, which is row 1, column 0 in the
    // row*3+col layout.
    var metric by rememberSaveable { mutableIntStateOf(0) }; var selected by rememberSaveable(report.completedAt){ mutableIntStateOf(3) }
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        listOf("Net","Baisse","Cash").forEachIndexed { i,label ->
            SegmentedButton(selected=metric==i,onClick={metric=i},shape=SegmentedButtonDefaults.itemShape(i,3),
                label={Text(label)},modifier=Modifier.testTag("csv_grid_mode_$i"))
        }
    }
    Spacer(Modifier.height(12.dp))
    Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.Top,horizontalArrangement=Arrangement.spacedBy(4.dp)) {
        Text("EMA",modifier=Modifier.width(36.dp),style=MaterialTheme.typography.labelSmall); report.fees.forEach { Text("$it bps",Modifier.weight(1f),style=MaterialTheme.typography.labelSmall) }
    }
    report.emas.forEachIndexed { row,ema -> Row(Modifier.fillMaxWidth().padding(top=4.dp),
        verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(4.dp)) {
        Text("$ema",Modifier.width(36.dp),style=MaterialTheme.typography.labelLarge)
        for(col in report.fees.indices) {
            // cells are stored row by row, three fee levels per EMA
            val index=row*3+col; val cell=report.cells[index]
            // Any metric other than 1 or 2 falls back to pnl.
            val value=when(metric){1->cell.drawdown;2->cell.cash;else->cell.pnl}
            // Only the net view is coloured by sign: green above zero, red below zero and grey at
            // exactly zero. Drawdown and cash share one neutral tint.
            val color=if(metric!=0)Color(0xFFE4EBF5)
            else if(value>0)Color(0xFFDCEFE6) else if(value<0)Color(0xFFFAE2DF) else Color(0xFFEEEEEE)
            // Tapping a cell stores its flat index, which drives both the border and the detail
            // lines below.
            Surface(onClick={selected=index},shape=RoundedCornerShape(6.dp),color=color,contentColor=Color(0xFF18272B),
                border=if(selected==index)BorderStroke(2.dp,MaterialTheme.colorScheme.primary)else null,
                modifier=Modifier.weight(1f).height(56.dp).testTag("csv_cell_$index")) {
                Box(contentAlignment=Alignment.Center){Text("${researchNumber(value)} %",style=MaterialTheme.typography.labelMedium)}
            }
        }
    } }
    // selected is the same flat index used for the border, so the details read the cell that is
    // outlined.
    val cell=report.cells[selected]; Spacer(Modifier.height(12.dp))
    Text("EMA ${cell.ema} / ${cell.fee} bps par côté",style=MaterialTheme.typography.titleMedium,
        modifier=Modifier.testTag("csv_cell_details"))
    Text("${cell.metrics.getInt("trades")} trades · baisse ${researchNumber(cell.drawdown)} % · cash ${researchNumber(cell.cash)} %",
        style=MaterialTheme.typography.bodySmall)
    // The buy-and-hold return comes from the same cell's json, so it uses that scenario's fees.
    Text("Achat-conservation aux mêmes frais : ${researchNumber(cell.json.getDouble("buyHoldPnlPct"))} %",style=MaterialTheme.typography.bodySmall)
    // The count and the range cover every cell whatever metric is chosen; minOf and maxOf need at
    // least one cell. The label below always divides by 9.
    val positiveCount=report.cells.count{it.pnl>0}; val minimum=report.cells.minOf{it.pnl};val maximum=report.cells.maxOf{it.pnl}
    Text("$positiveCount / 9 résultats historiques positifs",style=MaterialTheme.typography.titleMedium,
        modifier=Modifier.testTag("csv_stress_result"))
    Text("De ${researchNumber(minimum)} % à ${researchNumber(maximum)} %. Ce nombre n'est pas une probabilité de gain.",
        style=MaterialTheme.typography.bodySmall)
    // Takes the cells at the record's EMA in stored order and subtracts the last from the first: a
    // pnl of 4.0 at +0 bps and 2.5 at +25 bps gives "1,5" points. first() needs at least one
    // matching cell.
    val sameEma=report.cells.filter{it.ema==record.ema};val feeSpread=sameEma.first().pnl-sameEma.last().pnl
    Text("Frais renforcés, EMA inchangée : ${researchNumber(feeSpread)} points de rendement en moins.",style=MaterialTheme.typography.bodySmall)
    // Shown only when no scenario made a trade, because a flat result then comes only from staying
    // in cash.
    if(report.cells.all{it.metrics.getInt("trades")==0})
        Text("Aucune transaction : le maintien en cash ne démontre pas un avantage de trading.",style=MaterialTheme.typography.bodySmall)
}
