/*
 * Checks the Kotlin-side rules applied to native output: what FixtureJson.parse refuses, how many
 * trials TrialHistory accepts, the drawdown and comparison-bar arithmetic, and when
 * compareMeasuredTrials withholds deltas. Each test instance runs the reference once at EMA 12 and
 * fee 10, keeps the raw JSON and its parsed result, and feeds edited copies of that JSON back
 * through the parser.
 */
package io.lorlenex.pocket.prototype

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the Pocket jobs rest on: result contract, history bounds, drawdown, trial comparison. */
@RunWith(RobolectricTestRunner::class)
class PocketRulesTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val reference = app.assets.open("reference-pc.json").bufferedReader().use { it.readText() }
    private val raw = NativeBridge.runFixture(reference, 12, 10)
    private val result = FixtureJson.parse(raw) as FixtureResult

    @Test
    fun fixtureJsonRejectsResultsOutsideTheContract() {
        fun rejects(edit: JSONObject.() -> Unit) =
            assertThrows(Exception::class.java) { FixtureJson.parse(JSONObject(raw).apply(edit).toString()) }
        // Each case changes one field of a result that parses fine, so each line checks one rule
        // on its own.
        rejects { getJSONObject("metrics").put("trades", result.trades + 1) }
        rejects { getJSONObject("identity").put("datasetSha256", result.identity.getValue("datasetSha256").uppercase()) }
        rejects { getJSONObject("comparison").put("absoluteTolerance", 1e-9) }
        rejects { getJSONObject("comparison").put("matches", false) }
        rejects { getJSONObject("fixture").put("capital", 20_000) }
        rejects { getJSONObject("fixture").put("feeBps", 5) }
        rejects { getJSONObject("buyHold").getJSONArray("tradeLog").getJSONObject(0).put("entryIndex", 56) }
        rejects { getJSONObject("chart").getJSONArray("close").remove(0) }
        rejects { put("schema", "lorlenex.pocket_fixture_run.v1") }
        val failure = FixtureFailure("REFERENCE_MISSING", "absente")
        // A failure must come back equal after failureJson and parse.
        assertEquals(failure, FixtureJson.parse(FixtureJson.failureJson(failure)))
    }

    @Test
    fun trialHistoryHoldsOneOrTwoDatedTrials() {
        val trial = SavedTrial(raw, 1L, result)
        // Two trials round-trip, while three or none are refused when encoding.
        assertEquals(listOf(trial, trial), TrialHistory.decode(TrialHistory.encode(listOf(trial, trial))))
        assertThrows(IllegalArgumentException::class.java) { TrialHistory.encode(listOf(trial, trial, trial)) }
        assertThrows(IllegalArgumentException::class.java) { TrialHistory.encode(emptyList()) }
        // A timestamp of 0 passes encode but is refused by decode.
        assertThrows(IllegalArgumentException::class.java) { TrialHistory.decode(TrialHistory.encode(listOf(trial.copy(recordedAtMillis = 0)))) }
        // 1 048 577 characters is one more than 1 MiB, and that input is refused.
        assertThrows(IllegalArgumentException::class.java) { TrialHistory.decode(" ".repeat(1_048_577)) }
    }

    @Test
    fun visibleDrawdownMeasuresFromThePeakOrTheCapital() {
        // Up to index 4, the peak of 120 at index 1 falls to 90 at index 2: a 30-unit drop, 30 /
        // 120 = 25 %; the current value 117 is 13 / 130 = 10 % below the latest peak.
        val drawdown = visibleDrawdown(listOf(100.0, 120.0, 90.0, 130.0, 117.0), 4, 100.0)
        assertEquals(25.0, drawdown.maxPct, 1e-12)
        assertEquals(1 to 2, drawdown.peakIndex to drawdown.troughIndex)
        assertEquals(30.0, drawdown.maxUnits, 0.0)
        assertEquals(10.0, drawdown.currentPct, 1e-12)
        val early = visibleDrawdown(listOf(95.0, 99.0), 0, 100.0)
        // At index 0 only 95 is visible, below capital 100, so peak index -1 stands for the
        // capital and the drawdown is 5 %.
        assertEquals(-1 to 5.0, early.peakIndex to early.maxPct)
        // Index 1 is past the end of a one-element list.
        assertThrows(IllegalArgumentException::class.java) { visibleDrawdown(listOf(95.0), 1, 100.0) }
        val bars = measuredComparisonBars(1_000.0, 1_100.0, 968.0)
        assertEquals(10.0, bars.scalePct, 0.0)
        // The expected ends fit 0.5 + pct / (2 × scalePct) with a scale of 10: +10 % gives 1.0,
        // -3.2 % gives 0.34, and 0 % gives 0.5.
        listOf(1.0, 0.34, 0.5).zip(listOf(bars.strategy, bars.buyHold, bars.cash)).forEach { (end, bar) -> assertEquals(end, bar.endFraction, 1e-12) }
    }

    @Test
    fun trialComparisonWithholdsResultDeltasWhenTheContextDiffers() {
        val other = FixtureJson.parse(NativeBridge.runFixture(reference, 24, 10)) as FixtureResult
        val same = compareMeasuredTrials(result, other)
        assertTrue(same.comparable)
        // Deltas are taken as the second trial minus the first: 24 - 12 = 12.
        assertEquals(12, same.emaPeriodDelta)
        assertEquals(other.equityFinal - result.equityFinal, same.equityDelta!!, 0.0)
        assertNull(same.attributionWarning)
        // A different dataset hash plus an unconfirmed PC match must show both context differences
        // and withhold all four result deltas.
        val changed = compareMeasuredTrials(result, other.copy(identity = other.identity + ("datasetSha256" to "0".repeat(64)), matches = false))
        assertEquals(listOf("Données", "Concordance PC non confirmée"), changed.contextDifferences)
        assertEquals(listOf(null, null, null, null), listOf(changed.equityDelta, changed.pnlPointDelta, changed.drawdownPointDelta, changed.tradesDelta))
        assertEquals("Conditions différentes : écarts non comparables.", changed.attributionWarning)
    }
}
