/*
 * Holds a strategy's result measured against starting capital, buy-and-hold and idle cash, and
 * derives French status labels from the signs of those amounts.
 */
package io.lorlenex.pocket.prototype

data class MeasuredOutcome(
    val absoluteUnits: Double,
    val absolutePct: Double,
    val buyHoldPct: Double,
    val vsBuyHoldUnits: Double,
    val vsCashUnits: Double,
) {
    val absoluteLabel: String
        get() =
            when {
                absoluteUnits < 0.0 -> "Perte nette"
                absoluteUnits > 0.0 -> "Gain net"
                else -> "Capital inchangé"
            }
    /**
     * Exact zero in vsBuyHoldUnits falls to the tie wording.
     */
    val title: String
        get() =
            "$absoluteLabel · " +
                when {
                    vsBuyHoldUnits > 0.0 -> "devant l'achat-conservation"
                    vsBuyHoldUnits < 0.0 -> "derrière l'achat-conservation"
                    else -> "à égalité avec l'achat-conservation"
                }
}
