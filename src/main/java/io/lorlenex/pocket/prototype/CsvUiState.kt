/*
 * Holds one immutable snapshot of screen state: the loaded and reference records, the chosen EMA
 * period and fee, busy and saving flags, progress, and status or error text.
 */
package io.lorlenex.pocket.prototype

data class CsvUiState(
    val record: CsvRecord? = null,
    val ema: Int = 12,
    val fee: Int = 10,
    val busy: Boolean = true,
    val saving: Boolean = false,
    val status: String = "Ouverture du dernier rapport",
    val error: String? = null,
    val reference: CsvRecord? = null,
    val stress: CsvStress? = null,
    val progress: Int = 0,
)
