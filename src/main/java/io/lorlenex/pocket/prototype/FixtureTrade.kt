/*
 * One fixture trade: side, entry and exit indexes and prices, percent return, reason.
 */
package io.lorlenex.pocket.prototype

data class FixtureTrade(
    val side: String,
    val entryIndex: Int,
    val exitIndex: Int,
    val entryPrice: Double,
    val exitPrice: Double,
    val pnlPct: Double,
    val reason: String,
)
