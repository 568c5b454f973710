package io.lorlenex.pocket.prototype

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): `mvn -B test -Dtest=PocketStart` launches MainActivity under Robolectric and
 * prints what the first screen shows. Its name keeps it out of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class PocketStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Waits for the history to be read (the status leaves its "reading" text).
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodesWithText("Lecture de l'historique local").fetchSemanticsNodes().isEmpty() }
        println(rule.onRoot(useUnmergedTree = true).printToString())
    }
}
