/*
 * Holds validated experiment parameters; construction fails unless both values come from the
 * allowed lists.
 */
package io.lorlenex.pocket.prototype

data class ExperimentSettings(val emaPeriod: Int = 12, val feeBps: Int = 10) {
    /**
     * require throws IllegalArgumentException, so emaPeriod 10 or feeBps 5 is rejected.
     */
    init { require(emaPeriod in EMA_PERIODS && feeBps in FEE_BPS) }
    companion object {
        val EMA_PERIODS = listOf(6, 12, 24)
        val FEE_BPS = listOf(0, 10, 25)
    }
}
