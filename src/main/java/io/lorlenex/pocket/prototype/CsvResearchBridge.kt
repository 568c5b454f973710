/*
 * Loads the native library on first access and exposes its CSV scenario runner.
 */
package io.lorlenex.pocket.prototype

object CsvResearchBridge {
    init { System.loadLibrary("lorlenex_pocket") }
    external fun runScenario(csv: String, emaPeriod: Int, feeBps: Int): String
}
