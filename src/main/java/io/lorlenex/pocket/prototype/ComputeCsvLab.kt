/*
 * Runs one CSV import: the source is read on the IO dispatcher, the native scenario runs on
 * Default, and the JSON result is checked before the record is saved and then published to the
 * model state. Cancellation is rethrown unchanged. Other exceptions and linkage errors only set
 * error text, so the last report stays shown. The finally block clears the worker and the busy and
 * saving flags on every exit.
 */
package io.lorlenex.pocket.prototype

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun CoroutineScope.computeCsvLab(ema: Int, fee: Int, model: CsvLabViewModel, source: () -> Triple<String, String, Boolean>) {
    try {
        val (name, csv, example) = withContext(Dispatchers.IO) { source() }
        // ensureActive after each context switch lets a cancelled import stop before the native
        // run and before parsing.
        ensureActive(); val raw = withContext(Dispatchers.Default) { CsvResearchBridge.runScenario(csv, ema, fee) }
        ensureActive(); val root = JSONObject(raw)
        if (root.getString("status") != "completed") {
            val error = root.getJSONObject("error")
            val line = if (error.isNull("line")) "" else "Ligne ${error.getLong("line")} : "
            throw IllegalStateException(line + error.getString("message"))
        }
        val record = CsvRecord(name, csv, raw, example, System.currentTimeMillis())
        // A mismatch throws IllegalArgumentException, which is caught below as a refused import.
        require(record.ema == ema && record.fee == fee) { "Reglages natifs differents." }
        model.state = model.state.copy(saving = true, status = "Enregistrement local")
        // Sauvegarde obligatoire avant de modifier le rapport affiche.
        withContext(NonCancellable + Dispatchers.IO) { saveRecord(model, record) }
        model.state = model.state.copy(record = record, status = "Rapport enregistre")
    } catch (failure: CancellationException) { throw failure }
      catch (failure: Exception) { model.state = model.state.copy(error = failure.message?.take(320) ?: "Import impossible. Dernier rapport conserve.", status = "Import refuse") }
      catch (failure: LinkageError) { model.state = model.state.copy(error = "Bibliotheque native incompatible.", status = "Calcul indisponible") }
    finally { model.worker = null; model.state = model.state.copy(busy = false, saving = false) }
}
