/*
 * Describes fixture metadata; feeBps here is a Double, unlike the Int in ExperimentSettings.
 */
package io.lorlenex.pocket.prototype

data class FixtureInfo(
    val id: String,
    val synthetic: Boolean,
    val bars: Int,
    val feeBps: Double,
    val capital: Double,
    val timeframe: String,
    val emaPeriod: Int,
    val evaluationStart: Int = 55,
)
