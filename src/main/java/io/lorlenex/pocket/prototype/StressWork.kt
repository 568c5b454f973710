/*
 * Builds the fragility grid for a stored record on the view model: nine runs around the base EMA
 * (-2, 0, +2) and fee (+0, +10, +25 bps), each on Dispatchers.Default, with progress written to
 * state after each cell. The grid is saved before it is put in state. Any failure other than
 * cancellation becomes an error message, and finally always clears worker and the busy and saving
 * flags.
 */
package io.lorlenex.pocket.prototype

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Runs the nine fragility cells, EMA outer and fee inner as CsvStress requires, then saves the
 * grid before showing it. Cancellation takes effect between cells.
 */
internal suspend fun CsvLabViewModel.stressWork(base: CsvRecord) {
    try {
        val cells = ArrayList<CsvCell>()
        for (ema in listOf(base.ema - 2, base.ema, base.ema + 2)) {
            for (fee in listOf(base.fee, base.fee + 10, base.fee + 25)) {
                // Example: base EMA 12 and fee 10 give EMAs 10, 12, 14 and fees 10, 20, 35.
                cells += withContext(Dispatchers.Default) { stressCell(base, ema, fee) }
                // Checked after each cell, so a cancel stops before the next cell and before the
                // save.
                coroutineContext.ensureActive()
                state = state.copy(progress = cells.size, status = "Fragilité : ${cells.size} / 9")
            }
        }
        val stress = CsvStress(base, cells, System.currentTimeMillis())
        persistResearch(CSV_STRESS_FILE, stress.bundle())
        state = state.copy(stress = stress, status = "Test de fragilité enregistré")
    } catch (cause: CancellationException) { throw cause } catch (cause: Exception) {
        // Cancellation is rethrown above so it never shows as an error here; other messages are
        // cut to 320 characters.
        state = state.copy(error = cause.message?.take(320) ?: "Test de fragilité impossible.", status = "Test interrompu")
    } finally { worker = null; state = state.copy(busy = false, saving = false) }
}
