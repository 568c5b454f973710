/*
 * Drives MainActivity under Robolectric and checks what each user action leaves on screen, in the
 * PocketViewModel state and in the trial history file. Every test starts through launch(), which
 * records the scenario for closing and waits until the model reports no busy worker. Other helpers
 * scroll a tagged node into view, read a node's raw text, and poll while draining the main looper,
 * where posted coroutine resumptions would otherwise never run. runFixture selects an EMA chip and
 * a fee chip, presses run and waits for a final status. Launches within one test share the same
 * history file, which is how the restore and comparison tests see earlier runs.
 */
package io.lorlenex.pocket.prototype

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs P1-P10, driven through MainActivity on the real native library. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The empty rule launches nothing itself; it attaches to whatever activity ActivityScenario
     * starts, so one test can launch several times and still call onActivity on a scenario.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter, so each access builds a new File for the history in filesDir; tests read,
     * write and delete it to check what the app saved or left alone.
     */
    private val history get() = File(app.filesDir, "pocket-trials-v2.json")

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After
    fun closeActivities() = scenarios.forEach { runCatching { it.close() } }

    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        scenarios += it
        val model = model(it)
        // Tests begin only once the model's worker is idle, so no click races the work the
        // activity starts on launch.
        until { !model.state.workerBusy }
    }

    private fun model(scenario: ActivityScenario<MainActivity>): PocketViewModel {
        var model: PocketViewModel? = null
        // onActivity runs the block on the main thread before it returns, so model is set by the
        // time of the !! and is the instance the activity's own provider holds.
        scenario.onActivity { model = ViewModelProvider(it)[PocketViewModel::class.java] }
        return model!!
    }

    private fun show(tag: String) {
        // The container scroll searches by tag for a node that may be off screen; the second call
        // then scrolls that node itself into view so display checks and clicks reach it.
        rule.onNodeWithTag("pocket_scroll").performScrollToNode(hasTestTag(tag))
        rule.onNodeWithTag(tag).performScrollTo()
    }

    /**
     * The unmerged tree keeps a Text's own tag even inside a merged parent; the call fails if the
     * tag matches no node or several, and a single text comes back as is.
     */
    private fun text(tag: String): String =
        rule.onNodeWithTag(tag, useUnmergedTree = true).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

    /** Runs the main looper's posted work (coroutine resumptions) while waiting. */
    private fun until(condition: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Counting nodes instead of fetching one keeps the poll from throwing while the node is still
     * absent.
     */
    private fun waitFor(tag: String) =
        until { rule.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun runFixture(ema: Int, fee: Int) {
        show("run")
        rule.onNodeWithTag("ema_$ema").performClick()
        rule.onNodeWithTag("fee_$fee").performClick()
        rule.onNodeWithTag("run").performClick()
        // Both terminal texts end the wait, so a failed run stops polling and the caller's
        // assertion reports it.
        until { text("status") in setOf("Terminé", "Erreur") }
    }

    @Test
    fun startShowsTheRunButtonAndMesDonneesOpensAndCloses() {
        // The data screen is closed twice, first by its own back button and then by the system
        // back dispatcher, and each time csv_root must leave the tree, not just be hidden.
        val scenario = launch()
        rule.onNodeWithTag("title").assertTextEquals("Pocket")
        show("open_data")
        rule.onNodeWithTag("run").assertIsEnabled()
        rule.onNodeWithTag("open_data").performClick()
        rule.onNodeWithTag("csv_root").assertIsDisplayed()
        rule.onNodeWithTag("csv_back").performClick()
        show("open_data")
        rule.onNodeWithTag("open_data").performClick()
        rule.onNodeWithTag("csv_root").assertIsDisplayed()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithTag("pocket_scroll").assertIsDisplayed()
        assertTrue(rule.onAllNodesWithTag("csv_root").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun runIsVerifiedSavedAndRestoredOnTheNextStart() {
        launch().use {
            runFixture(24, 25)
            assertEquals("Terminé", text("status"))
            show("comparison_status")
            assertEquals("Identique à la référence PC", text("comparison_status"))
            rule.onNodeWithTag("outcome_summary").assertIsDisplayed()
            // single() fails unless the history holds exactly one trial after one run.
            val saved = TrialHistory.decode(history.readText()).single().result
            assertEquals(24, saved.fixture.emaPeriod)
            assertEquals("${saved.trades}", text("trade_count"))
            assertEquals(saved.tradeLog.size, saved.trades)
            // Trade rows are tagged from zero, so scrolling to trades - 1 fails if the last trade
            // row is missing.
            show("trade_${saved.trades - 1}")
        }
        // The second launch runs nothing; everything it shows comes from the file the first launch
        // wrote.
        launch().use {
            show("status")
            assertEquals("Terminé", text("status"))
            rule.onNodeWithTag("ema_24").assertIsSelected()
            rule.onNodeWithTag("fee_25").assertIsSelected()
            show("equity_final")
            val saved = TrialHistory.decode(history.readText()).single().result
            assertEquals("${measuredNumber(saved.equityFinal)} unités", text("equity_final"))
        }
    }

    @Test
    fun unreadableOrLegacyHistoryGivesTheNoticeAndStaysUntouched() {
        // These bytes are written as the history file, and the app must show the notice yet keep
        // them byte for byte.
        val bytes = byteArrayOf(0x7b, 0x22, 0x73, 0xff.toByte())
        history.writeBytes(bytes)
        launch().use {
            assertEquals("Historique illisible ou ancien format. Fichier conservé.", text("history_notice"))
            show("status")
            assertEquals("Prêt", text("status"))
        }
        assertArrayEquals(bytes, history.readBytes())
        history.delete()
        // With no history file, a file under the other name still raises the notice, stays
        // unchanged, and no new history is created.
        val legacy = File(app.filesDir, "pocket-last-result.json").apply { writeText("{}") }
        launch().use { waitFor("history_notice") }
        assertEquals("{}", legacy.readText())
        assertFalse(history.exists())
    }

    @Test
    fun cancelStopsTheRunWithoutPublishingOrSaving() {
        val scenario = launch()
        val model = model(scenario)
        show("status")
        until { text("status") == "Prêt" }
        // Every Default worker is held, so the native run is still queued when cancel() comes.
        val gate = CountDownLatch(1)
        // Dispatchers.Default runs as many threads as there are processors, but at least two, so
        // one blocking coroutine per thread with the same floor occupies every one of them.
        val workers = Runtime.getRuntime().availableProcessors().coerceAtLeast(2)
        val held = CountDownLatch(workers)
        repeat(workers) { CoroutineScope(Dispatchers.Default).launch { held.countDown(); gate.await() } }
        held.await()
        // run() and cancel() share one main-thread block, so the cancel lands before any posted
        // work can run.
        scenario.onActivity { model.run(); model.cancel() }
        assertEquals("Annulation en cours", text("status"))
        // Releasing the gate frees the Default threads, so the cancelled job can end and the
        // status can move on to Annulé.
        gate.countDown()
        until { text("status") == "Annulé" }
        assertEquals(RunPhase.CANCELLED, model.state.phase)
        // A cancelled run must leave no result, no history file and a disabled result tab.
        assertEquals(null, model.state.result)
        assertFalse(history.exists())
        rule.onNodeWithTag("nav_result").assertIsNotEnabled()
    }

    @Test
    fun twoSavedTrialsAreComparedWithAnAttributionWarning() {
        launch().use {
            runFixture(24, 25)
            runFixture(12, 10)
            show("diff_warning")
            assertEquals("-12", text("diff_ema"))
            assertEquals("-15,00 bps", text("diff_fee"))
            // The history lists the newest trial first: the second run (EMA 12, fee 10) minus the
            // first (EMA 24, fee 25) gives -12 and -15,00 bps, as shown above.
            val (newest, previous) = TrialHistory.decode(history.readText()).map { it.result }
            assertEquals("${measuredNumber(newest.equityFinal - previous.equityFinal, signed = true)} unités", text("diff_equity"))
            // The warning appears here because both EMA and fee changed between the two runs.
            assertEquals("EMA et frais ont changé : impossible d'attribuer l'écart à un seul réglage.", text("diff_warning"))
        }
    }

    @Test
    fun replayMovesThroughTheBarsOfTheNewestTrial() {
        launch().use {
            runFixture(6, 10)
            val trial = TrialHistory.decode(history.readText()).single().result
            show("replay_slider")
            // The progress value is a zero-based bar index: 99 is shown as bar 100 of 240, and
            // next_bar then moves to index 100, which is shown as 101.
            rule.onNodeWithTag("replay_slider").performSemanticsAction(SemanticsActions.SetProgress) { it(99f) }
            assertEquals("Bougie 100 / 240", text("replay_index"))
            show("next_bar")
            rule.onNodeWithTag("next_bar").performClick()
            assertEquals("Bougie 101 / 240", text("replay_index"))
            assertEquals("Capital : ${measuredNumber(trial.equity[100])} unités", text("equity_at_bar"))
            assertEquals("Clôture : ${measuredNumber(trial.close[100])}", text("close_at_bar"))
            assertEquals(if (trial.positionAfterBar(100)) "En position" else "En cash", text("replay_position"))
            show("drawdown_current")
            // Capital 10 000 and index 100 recompute the drawdown up to the displayed bar; only
            // the start of the label is compared.
            val drawdown = visibleDrawdown(trial.equity, 100, 10_000.0)
            assertTrue(text("drawdown_current").startsWith("Bougie 101 : ${measuredNumber(drawdown.currentPct)} %"))
        }
    }

    @Test
    fun sensitivityGridFillsNineCellsAppliesOneAndCanBeCancelled() {
        val scenario = launch()
        show("compare_settings")
        rule.onNodeWithTag("compare_settings").performClick()
        waitFor("grid_scope")
        show("grid_6_0")
        // Applying cell grid_6_0 must select chips ema_6 and fee_0, and the grid must hold nine
        // results.
        rule.onNodeWithTag("grid_6_0").performClick()
        show("grid_apply")
        rule.onNodeWithTag("grid_apply").performClick()
        show("ema_6")
        rule.onNodeWithTag("ema_6").assertIsSelected()
        rule.onNodeWithTag("fee_0").assertIsSelected()
        val model = model(scenario)
        assertEquals(9, model.state.sensitivityResults.size)
        // Cancelling a new comparison must keep the nine earlier cells and show the notice; the
        // final wait leaves no worker running when the scenario closes.
        scenario.onActivity { model.compareSettings(); model.cancel() }
        show("sensitivity_notice")
        assertEquals("Comparaison annulée. Vos essais enregistrés restent inchangés.", text("sensitivity_notice"))
        until { !model.state.workerBusy }
    }

    @Test
    fun detailsExpandWithHashesPlatformAndElapsedTime() {
        launch().use {
            runFixture(12, 0)
            show("details_toggle")
            rule.onNodeWithTag("details_toggle").performClick()
            show("details_elapsed")
            // The engine hash must be exactly 64 lowercase hex digits after the label.
            assertTrue(text("details_engineSourceSha256").matches(Regex("Moteur : [0-9a-f]{64}")))
            assertTrue(text("details_platform").startsWith("Plateforme : "))
            rule.onNodeWithTag("details_toggle").performClick()
            // Collapsing the details must remove the elapsed-time node from the tree.
            assertTrue(rule.onAllNodesWithTag("details_elapsed").fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun resultAndReplayTabsWaitForASavedTrialThenScrollToTheirSections() {
        launch().use {
            // Both tabs stay disabled until a trial is saved; afterwards each tab click scrolls to
            // its own section.
            rule.onNodeWithTag("nav_result").assertIsNotEnabled()
            rule.onNodeWithTag("nav_replay").assertIsNotEnabled()
            runFixture(12, 10)
            rule.onNodeWithTag("nav_replay").performClick()
            rule.onNodeWithTag("replay_section").assertIsDisplayed()
            rule.onNodeWithTag("nav_replay").assertIsSelected()
            rule.onNodeWithTag("nav_settings").performClick()
            rule.onNodeWithTag("title").assertIsDisplayed()
        }
    }
}
