/*
 * Reruns a saved record's CSV through the native scenario with other settings.
 */
package io.lorlenex.pocket.prototype

internal fun stressCell(base: CsvRecord, ema: Int, fee: Int): CsvCell {
    return CsvCell.fromNative(CsvResearchBridge.runScenario(base.csv, ema, fee), base, ema, fee)
}
