/*
 * Holds the deltas between two measured trials and derives whether they are comparable and whether
 * more than one setting changed.
 */
package io.lorlenex.pocket.prototype

data class MeasuredTrialComparison(
    val emaPeriodDelta: Int,
    val feeBpsDelta: Double,
    val contextDifferences: List<String>,
    val equityDelta: Double?,
    val pnlPointDelta: Double?,
    val drawdownPointDelta: Double?,
    val tradesDelta: Int?,
) {
    val comparable: Boolean get() = contextDifferences.isEmpty()
    val changedSettingCount: Int
        get() = (if (emaPeriodDelta != 0) 1 else 0) + (if (feeBpsDelta != 0.0) 1 else 0)
    /**
     * An incomparable context takes precedence over a double setting change; a single change gives
     * no warning.
     */
    val attributionWarning: String?
        get() =
            when {
                !comparable -> "Conditions différentes : écarts non comparables."
                changedSettingCount > 1 ->
                    "EMA et frais ont changé : impossible d'attribuer l'écart à un seul réglage."
                else -> null
            }
}
