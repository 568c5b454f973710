/*
 * Robolectric tests that launch MainActivity, open "Mes données" and drive it through test tags,
 * then check both the screen text and the files in filesDir; the later tests call the record,
 * cell, stress and reader rules directly. Records and grids come from real
 * CsvResearchBridge.runScenario calls. settle pumps the main looper until the view model is no
 * longer busy, so every tap that starts work is followed by it. Picker results are fed through
 * Robolectric's shadow activity.
 */
package io.lorlenex.pocket.prototype

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.CountDownLatch
import kotlin.math.sin
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** "Mes données" driven through MainActivity (C1-C10), then the rules those jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class CsvLabTest {
    /**
     * An empty rule is used because ActivityScenario launches the activity; the rule only finds
     * and drives nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val dir: File get() = ctx.filesDir
    /**
     * Read with the same reader and limit as imports, so it equals the CSV that loadExample
     * stores.
     */
    private val example by lazy { ctx.assets.open("exemple-synthetique.csv").use { csvReadUtf8(it, CSV_MAX_BYTES) } }
    private lateinit var activity: MainActivity
    private var scenario: ActivityScenario<MainActivity>? = null
    @After fun close() { scenario?.close() }

    /**
     * Rows are 3600 apart in timestamp with a sine-shaped close that rises 0.1 per row; row bad is
     * written as "n/a". Locale.ROOT keeps a dot as the decimal separator, e.g. row 0 gives 100.00.
     */
    private fun prices(rows: Int = 120, bad: Int = -1) = buildString {
        append("timestamp,close\n")
        for (i in 0 until rows) append("${1_700_000_000 + 3600 * i},${if (i == bad) "n/a" else "%.2f".format(Locale.ROOT, 100 + 8 * sin(i / 6.0) + i * 0.1)}\n")
    }
    /**
     * A record built from a real native run, so it satisfies CsvRecord's ties to its CSV.
     */
    private fun record(csv: String = example, ema: Int = 12, fee: Int = 10) =
        CsvRecord("a.csv", csv, CsvResearchBridge.runScenario(csv, ema, fee), false, 1L)
    /**
     * Cells in the same EMA-outer, fee-inner order that stressWork produces.
     */
    private fun stressOf(base: CsvRecord) = CsvStress(base, listOf(base.ema - 2, base.ema, base.ema + 2).flatMap { e ->
        listOf(base.fee, base.fee + 10, base.fee + 25).map { f -> CsvCell.fromNative(CsvResearchBridge.runScenario(base.csv, e, f), base, e, f) }
    }, 2L)
    private fun write(name: String, text: String) = File(dir, name).apply { writeText(text) }
    private fun saved() = CsvRecord.decode(File(dir, CSV_AUDIT_FILE).readText())

    // --- driving the screen ---
    private fun vm() = androidx.lifecycle.ViewModelProvider(activity, CsvLabViewModel.factory(activity))[CsvLabViewModel::class.java]
    /**
     * waitUntil idles the main looper on each poll so posted work and state updates run; the 30 s
     * limit fails the test if a job never ends.
     */
    private fun settle() { rule.waitForIdle(); rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); !vm().state.busy }; rule.waitForIdle() }
    private fun openData() {
        // The scenario is kept so close can shut it after each test.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // open_data sits below the first screen in the lazy list, so it must be scrolled into
        // composition before the click.
        rule.onNodeWithTag("pocket_scroll").performScrollToNode(hasTestTag("open_data"))
        rule.onNodeWithTag("open_data").performClick(); settle()
    }
    private fun node(tag: String): SemanticsNodeInteraction {
        // Nodes below the visible part of csv_scroll are not composed, so each lookup scrolls to
        // its tag first.
        rule.onNodeWithTag("csv_scroll").performScrollToNode(hasTestTag(tag)); return rule.onNodeWithTag(tag)
    }
    private fun tap(tag: String) { node(tag).performClick(); settle() }
    private fun text(tag: String) = node(tag).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString { it.text }
    /**
     * Checks that the text appears somewhere under the tagged node rather than as its exact text.
     */
    private fun inside(tag: String, text: String) { node(tag); rule.onNode(hasText(text) and hasAnyAncestor(hasTestTag(tag))).assertExists() }
    private fun absent(tag: String) = rule.onAllNodesWithTag(tag).assertCountEquals(0)
    /**
     * Answers the last intent started for a result with RESULT_OK and the given URI, then returns
     * that intent so callers can check its action or extras.
     */
    private fun answerPicker(uri: Uri): Intent {
        val shadow = shadowOf(activity); val started = shadow.nextStartedActivityForResult.intent
        shadow.receiveResult(started, Activity.RESULT_OK, Intent().setData(uri)); settle(); return started
    }
    /**
     * Deleted first so a file left from an earlier run cannot pass for a new export.
     */
    private fun target(name: String) = File(ctx.cacheDir, name).also { it.delete() }
    private fun loadExample() { tap("csv_example"); assertEquals("Rapport enregistre", text("csv_status")) }

    @Test fun c1_restoresReportReferenceAndFragility() {
        val current = record(ema = 24, fee = 0)
        write(CSV_AUDIT_FILE, current.bundle()); write(CSV_REFERENCE_FILE, record().bundle()); write(CSV_STRESS_FILE, stressOf(current).bundle())
        openData()
        assertEquals("Dernier rapport restaure", text("csv_status"))
        assertEquals("EMA 24 · frais 0 bps par côté", text("csv_settings"))
        inside("csv_comparison_A", "EMA 12 / 0,1 %"); inside("csv_comparison_B", "EMA 24 / 0,0 %")
        node("csv_cell_8").assertExists(); node("csv_stress_result").assertTextContains("/ 9 résultats historiques positifs", substring = true)
    }

    @Test fun c1_unreadableReportIsKeptUntouched() {
        // The file must stay byte for byte as written, and no report may be shown.
        val bytes = byteArrayOf(123, 0, -1, 34); File(dir, CSV_AUDIT_FILE).writeBytes(bytes)
        openData()
        assertEquals("Rapport local illisible. Fichier conserve.", text("csv_error")); absent("csv_filename")
        assertArrayEquals(bytes, File(dir, CSV_AUDIT_FILE).readBytes())
    }

    @Test fun c2_importsPickedCsv() {
        val file = File(ctx.cacheDir, "prix.csv").apply { writeText(prices(120)) }
        openData(); node("csv_import").performClick()
        // A file URI stands in for a picked document; the activity reads it through its content
        // resolver.
        val picker = answerPicker(Uri.fromFile(file))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertEquals("Rapport enregistre", text("csv_status")); assertEquals("120 bougies", text("csv_bars"))
        assertTrue(text("csv_strategy_pnl").endsWith(" %")); absent("csv_example_marker")
        assertEquals(file.readText(), saved().csv)
    }

    @Test fun c3_loadsBundledExample() {
        openData(); assertEquals("Aucun fichier importe", text("csv_status")); loadExample()
        assertEquals("exemple-synthetique.csv", text("csv_filename")); node("csv_example_marker").assertExists()
        assertEquals("300 bougies", text("csv_bars")); assertTrue(saved().example)
    }

    @Test fun c4_newSettingsRecomputeStoredCsv() {
        // Each tap only records pending settings; the report changes only when csv_run is tapped.
        openData(); loadExample(); tap("csv_ema_24"); tap("csv_fee_25")
        node("csv_settings")
        rule.onNodeWithText("Réglages choisis : EMA 24 · 25 bps. Recalculez pour les appliquer.").assertExists()
        tap("csv_run")
        assertEquals("EMA 24 · frais 25 bps par côté", text("csv_settings"))
        // The recomputed record reuses the stored CSV unchanged.
        assertEquals(24 to 25, saved().let { it.ema to it.fee }); assertEquals(example, saved().csv)
    }

    @Test fun c5_cancelKeepsLastReport() {
        openData(); loadExample(); val before = File(dir, CSV_AUDIT_FILE).readBytes()
        val gate = CountDownLatch(1); val uri = Uri.parse("content://test.docs/lent.csv")
        // read() blocks until gate opens, so the import stays busy while cancel is clicked.
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(uri) { object : InputStream() {
            override fun read(): Int { gate.await(); return -1 } } }
        try {
            node("csv_import").performClick(); val shadow = shadowOf(activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
            assertTrue(vm().state.busy); node("csv_cancel").performClick()
            assertEquals("Annulation, dernier rapport conserve", text("csv_status"))
        } finally { gate.countDown() }
        settle(); assertEquals("Annulation, dernier rapport conserve", text("csv_status")); absent("csv_error")
        assertEquals("exemple-synthetique.csv", text("csv_filename")); assertArrayEquals(before, File(dir, CSV_AUDIT_FILE).readBytes())
    }

    @Test fun c6_reportShowsTableAndCurvesWithSlider() {
        openData(); loadExample()
        listOf("csv_strategy_equity", "csv_strategy_drawdown", "csv_hold_pnl", "csv_hold_trades", "csv_net_drawdown", "csv_cash_time", "csv_chart").forEach { node(it).assertExists() }
        assertEquals("300 bougies", text("csv_bars")); rule.onNodeWithText("Évaluation dès 2024-01-04T07:00:00Z").assertExists()
        assertEquals("Bougie 300 / 300", text("csv_cursor"))
        // Progress 49 is the zero-based bar, shown one-based as 50.
        node("csv_slider").performSemanticsAction(SemanticsActions.SetProgress) { it(49f) }
        assertEquals("Bougie 50 / 300", text("csv_cursor"))
        node("csv_footer").assertTextContains("pas une prévision", substring = true)
    }

    @Test fun c7_pinThenCompare() {
        openData(); loadExample(); tap("csv_pin"); assertEquals("Référence A conservée", text("csv_status"))
        tap("csv_ema_24"); tap("csv_run")
        inside("csv_comparison_A", "EMA 12 / 0,1 %"); inside("csv_comparison_B", "EMA 24 / 0,1 %")
        assertEquals("Mêmes données et moteur", text("csv_comparability"))
        assertTrue(text("csv_comparison_delta").startsWith("Écart B − A : "))
        // Pinning writes reference A to its own file, and it keeps EMA 12 after B is rerun with
        // 24.
        assertEquals(12, CsvRecord.decode(File(dir, CSV_REFERENCE_FILE).readText()).ema)
    }

    @Test fun c8_fragilityGridIsSavedAndShown() {
        openData(); loadExample(); tap("csv_stress")
        assertEquals("Test de fragilité enregistré", text("csv_status"))
        (0..8).forEach { node("csv_cell_$it").assertExists() }
        val stored = CsvStress.decode(File(dir, CSV_STRESS_FILE).readText())
        // The count shown must match the positive cells in the saved grid.
        assertEquals("${stored.cells.count { it.pnl > 0 }} / 9 résultats historiques positifs", text("csv_stress_result"))
        assertEquals(listOf(10, 12, 14), stored.emas); assertEquals(csvRunKey(saved()), csvRunKey(stored.base))
    }

    @Test fun c9_exportWritesReportWithReferenceAndFragility() {
        openData(); loadExample(); tap("csv_pin"); tap("csv_stress")
        val out = target("export.json"); rule.onNodeWithTag("csv_export").performClick()
        val picker = answerPicker(Uri.fromFile(out))
        // The suggested name uses the first 8 characters of the file hash and the EMA.
        assertEquals("pocket-${saved().dataset.getString("fileSha256").take(8)}-ema12.json", picker.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("Rapport et CSV exportes", text("csv_status"))
        val json = JSONObject(out.readText())
        assertEquals(example, json.getString("csv")); assertEquals(12, json.getJSONObject("referenceA").getJSONObject("result").getJSONObject("settings").getInt("emaPeriod"))
        assertTrue(json.has("fragility"))
    }

    @Test fun c10_badCsvShowsLineAndKeepsReport() {
        val file = File(ctx.cacheDir, "mauvais.csv").apply { writeText(prices(120, bad = 40)) }
        openData(); loadExample(); val before = File(dir, CSV_AUDIT_FILE).readBytes()
        node("csv_import").performClick(); answerPicker(Uri.fromFile(file))
        assertEquals("Ligne 42 : Clôture non numérique.", text("csv_error")); assertEquals("Import refuse", text("csv_status"))
        assertEquals("exemple-synthetique.csv", text("csv_filename")); assertArrayEquals(before, File(dir, CSV_AUDIT_FILE).readBytes())
        // A Latin-1 file is refused too, and the report stays.
        val latin1 = File(ctx.cacheDir, "latin1.csv").apply { writeBytes(prices(80).replace("close", "close,clôture").toByteArray(Charsets.ISO_8859_1)) }
        // A second refused import must leave the same report in place.
        node("csv_import").performClick(); answerPicker(Uri.fromFile(latin1))
        assertEquals("Import refuse", text("csv_status")); assertTrue(text("csv_error").isNotBlank())
        assertEquals("exemple-synthetique.csv", text("csv_filename"))
    }

    // --- rules the jobs rest on ---
    @Test fun recordIsTiedToItsCsvAndCompletedRun() {
        val base = record()
        // Changing one price without rerunning must break the record's tie to its run.
        assertThrows(IllegalArgumentException::class.java) { CsvRecord("a.csv", example.replace("100.23", "100.24"), base.raw, false, 1L) }
        // A 59-row CSV must be refused, whether by the native run or by CsvRecord.
        assertThrows(Exception::class.java) { CsvRecord("a.csv", prices(59), CsvResearchBridge.runScenario(prices(59), 12, 10), false, 1L) }
        // An unknown schema in the bundle is refused on decode.
        assertThrows(IllegalArgumentException::class.java) { CsvRecord.decode(JSONObject(base.bundle()).put("schema", "x").toString()) }
    }

    @Test fun cellsMustComeFromSameEngineDataAndSettings() {
        val base = record(); val raw = CsvResearchBridge.runScenario(example, 14, 20)
        assertEquals("Version du moteur différente. Recalculez le fichier avant le test.", assertThrows(IllegalArgumentException::class.java) {
            // An altered engine hash must be refused with the engine message.
            CsvCell.fromNative(JSONObject(raw).put("engineSourceSha256", "0".repeat(64)).toString(), base, 14, 20) }.message)
        assertEquals("Données du scénario différentes.", assertThrows(IllegalArgumentException::class.java) {
            // A run on different data must be refused even with matching settings.
            CsvCell.fromNative(CsvResearchBridge.runScenario(prices(), 14, 20), base, 14, 20) }.message)
        // A fee that differs from the one the run used is refused.
        assertThrows(IllegalArgumentException::class.java) { CsvCell.fromNative(raw, base, 14, 10) }
    }

    @Test fun stressNeedsNineOrderedCellsAroundItsBase() {
        val stress = stressOf(record())
        // The same cells in reverse order break the EMA-outer, fee-inner order.
        assertThrows(IllegalArgumentException::class.java) { CsvStress(stress.base, stress.cells.reversed(), 2L) }
        // Cells computed around another base are refused.
        assertThrows(IllegalArgumentException::class.java) { CsvStress(record(prices()), stress.cells, 2L) }
        // A tenth cell makes the bundle invalid on decode.
        val ten = JSONObject(stress.bundle()).apply { getJSONArray("cells").put(stress.cells[0].json) }
        assertThrows(IllegalArgumentException::class.java) { CsvStress.decode(ten.toString()) }
    }

    @Test fun readerStopsAtOneMebibyteAndRejectsBadUtf8() {
        // Exactly CSV_MAX_BYTES is accepted, and one byte more is refused.
        val full = ByteArray(CSV_MAX_BYTES) { 'a'.code.toByte() }
        assertEquals(CSV_MAX_BYTES, csvReadUtf8(ByteArrayInputStream(full), CSV_MAX_BYTES).length)
        assertEquals("Fichier trop volumineux (CSV : 1 Mio).", assertThrows(IllegalArgumentException::class.java) {
            csvReadUtf8(ByteArrayInputStream(full + 10), CSV_MAX_BYTES) }.message) // one byte over
        // A malformed UTF-8 sequence must throw instead of being replaced.
        assertThrows(Exception::class.java) { csvReadUtf8(ByteArrayInputStream(byteArrayOf(0x61, 0xC3.toByte(), 0x28)), 10) }
        // "é" is two bytes in UTF-8, so a limit of 2 fits exactly.
        assertEquals("é", csvReadUtf8(ByteArrayInputStream("é".toByteArray()), 2))
    }

    @Test fun exportKeepsOnlyFragilityOfCurrentRun() {
        // Each call closes its scenario so the next one launches a fresh activity that restores
        // from the files just written.
        fun exported(current: CsvRecord, stressBase: CsvRecord): JSONObject {
            write(CSV_AUDIT_FILE, current.bundle()); write(CSV_STRESS_FILE, stressOf(stressBase).bundle())
            openData(); val out = target("e.json"); rule.onNodeWithTag("csv_export").performClick(); answerPicker(Uri.fromFile(out))
            scenario?.close(); return JSONObject(out.readText())
        }
        val ema12 = record(); val ema24 = record(ema = 24)
        assertTrue(exported(ema12, ema12).has("fragility"))
        // A grid computed for EMA 12 is left out of the export when the current report uses EMA
        // 24.
        assertFalse(exported(ema24, ema12).has("fragility"))
    }
}
