/*
 * Drives a CSV analysis screen. At start-up it restores the last saved report. Imports, reruns,
 * reference pinning, stress runs and exports run as coroutines in viewModelScope, and each result
 * is published by replacing an immutable CsvUiState held in Compose state. Only one job is meant
 * to run at a time: entry points refuse to start while worker is set or state.busy is true, and
 * the jobs launched here clear both in their finally blocks. File I/O moves to Dispatchers.IO,
 * while state updates return to the scope's main dispatcher. Export takes two steps: prepareExport
 * builds the JSON payload, then export writes it to the chosen Uri.
 */
package io.lorlenex.pocket.prototype

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.AtomicFile
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CsvLabViewModel(context: Context) : ViewModel() {
    /**
     * Only the application context is kept, so the view model never holds on to an Activity.
     */
    internal val app: Context = context.applicationContext
    /**
     * Kept internal so helpers that receive this view model, such as loadRecord, can reach it.
     */
    internal val storage = AtomicFile(File(app.filesDir, CSV_AUDIT_FILE))
    /**
     * Compose state, so each assignment of a new copy through state makes its readers recompose.
     */
    private val stateHolder = mutableStateOf(CsvUiState())
    var state: CsvUiState
        get() = stateHolder.value
        internal set(value) { stateHolder.value = value }
    /**
     * Non-null while a job is in flight; together with state.busy it gates every new job.
     */
    internal var worker: Job? = null
    // Report prepared by prepareExport(), consumed once the destination is chosen.
    private var pendingExport: String? = null

    /**
     * The job is launched lazily and then started so that worker is assigned before the body runs.
     * viewModelScope dispatches on Main.immediate, so an eager launch could finish first, with its
     * finally setting worker to null. The assignment would then store a completed job, and that
     * stale job would block all later work. Each launcher below uses the same pattern.
     */
    init { worker = viewModelScope.launch(start = CoroutineStart.LAZY) {
        try { val restored = withContext(Dispatchers.IO) { loadRecord(this@CsvLabViewModel) }
            // With nothing restored, the settings fall back to EMA 12 and fee 10.
            state = state.copy(record = restored, ema = restored?.ema ?: 12, fee = restored?.fee ?: 10,
                status = if (restored == null) "Aucun fichier importe" else "Dernier rapport restaure")
            withContext(Dispatchers.IO) { restoreReference(this@CsvLabViewModel) }
        } catch (cause: CancellationException) { throw cause } catch (_: Exception) {
            // Cancellation is rethrown just above so the scope can stop; any other failure only
            // records an error message and writes nothing.
            state = state.copy(error = "Rapport local illisible. Fichier conserve.")
        } finally { worker = null; state = state.copy(busy = false) }
    }; worker?.start() }

    fun configure(ema: Int, fee: Int) {
        // Changes are ignored during a job or when outside the allowed EMA periods and fee values,
        // so a run's settings cannot shift while it is running.
        if (state.busy || ema !in ExperimentSettings.EMA_PERIODS || fee !in ExperimentSettings.FEE_BPS) return
        state = state.copy(ema = ema, fee = fee)
    }

    fun importFile(uri: Uri) = compute {
        val resolver = app.contentResolver
        // The display name loses its control characters and is cut to 160 chars; a missing or
        // blank name becomes fichier.csv.
        val filename = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { values ->
            if (values.moveToFirst()) values.getString(0) else null
        }?.filterNot(Char::isISOControl)?.take(160)?.ifBlank { null } ?: "fichier.csv"
        // A null stream becomes an exception thrown from the source lambda.
        val csv = resolver.openInputStream(uri)?.use { csvReadUtf8(it, CSV_MAX_BYTES) }
            ?: error("Fichier inaccessible.")
        // The third value marks whether the data is the bundled example.
        Triple(filename, csv, false)
    }

    fun example() = compute {
        val csv = app.assets.open("exemple-synthetique.csv").use { csvReadUtf8(it, CSV_MAX_BYTES) }
        Triple("exemple-synthetique.csv", csv, true)
    }

    fun rerun() { val current = state.record ?: return
        // Replays the stored CSV with the current ema and fee settings.
        compute { Triple(current.filename, current.csv, current.example) }
    }

    private fun compute(source: () -> Triple<String, String, Boolean>) {
        if (worker != null || state.busy) return
        // Settings are read before the launch, so the job uses the values in force when it was
        // requested.
        val ema = state.ema; val fee = state.fee
        state = state.copy(busy = true, status = "Lecture et calcul CPU", error = null)
        worker = viewModelScope.launch(start = CoroutineStart.LAZY) { computeCsvLab(ema, fee, this@CsvLabViewModel, source) }
        worker?.start()
    }

    /**
     * Ignored while saving, so a write or export is not interrupted; the status text changes even
     * when no job is running.
     */
    fun cancel() { if (!state.saving) {
        state = state.copy(status = "Annulation, dernier rapport conserve"); worker?.cancel()
    } }

    // Atomic write that completes even if the calling coroutine is cancelled.
    internal suspend fun persistResearch(name: String, value: String) {
        // saving is not cleared here; callers such as pinReference reset it in their finally
        // blocks.
        state = state.copy(saving = true)
        // NonCancellable keeps the write going after cancel(), so the file is either fully
        // replaced or left as it was.
        withContext(NonCancellable + Dispatchers.IO) {
            val backup = AtomicFile(File(app.filesDir, name)); val output = backup.startWrite()
            try { output.write(value.toByteArray()); backup.finishWrite(output)
            } catch (cause: Exception) { backup.failWrite(output); throw cause }
        }
    }

    fun pinReference() { val current = state.record ?: return
        if (state.busy || worker != null) return
        state = state.copy(busy = true, status = "Conservation de la référence A", error = null)
        // reference is updated only after the file write has succeeded.
        worker = viewModelScope.launch(start = CoroutineStart.LAZY) { try { persistResearch(CSV_REFERENCE_FILE, current.bundle())
            state = state.copy(reference = current,
                status = "Référence A conservée")
        } catch (cause: CancellationException) { throw cause } catch (_: Exception) {
            state = state.copy(error = "Référence non enregistrée.")
        } finally { worker = null; state = state.copy(busy = false, saving = false) } }; worker?.start()
    }

    fun stress() { val base = state.record ?: return
        if (state.busy || worker != null) return
        // Progress is reset before the stress job starts.
        state = state.copy(busy = true, status = "Fragilité : 0 / 9", error = null, progress = 0)
        worker = viewModelScope.launch(start = CoroutineStart.LAZY) { stressWork(base) }; worker?.start()
    }

    fun prepareExport(): String? { val current = state.record ?: return null
        if (state.busy) return null
        // Stores the payload for the next export call and returns a suggested file name; with ema
        // 12, for example, the name ends in -ema12.json.
        pendingExport = JSONObject(current.bundle()).apply {
            state.reference?.let { put("referenceA", JSONObject(it.bundle())) }
            // Fragility results are only exported when they belong to the current run.
            state.stress?.takeIf { csvRunKey(it.base) == csvRunKey(current) }
                ?.let { put("fragility", JSONObject(it.bundle())) }
        }.toString()
        // The name uses the first 8 characters of the dataset's fileSha256.
        return "pocket-${current.dataset.getString("fileSha256").take(8)}-ema${current.ema}.json"
    }

    fun export(uri: Uri?) {
        // The payload is consumed on every call, so a cancelled picker (null uri) discards it and
        // a later export needs a fresh prepareExport.
        val payload = pendingExport; pendingExport = null
        if (uri == null) return
        if (payload == null || state.busy) {
            state = state.copy(
                error = "Export interrompu. Relancez l'export du rapport.",
            )
            return
        }
        // Setting saving blocks cancel() for the whole write.
        state = state.copy(busy = true, saving = true, status = "Export du rapport et de son CSV", error = null)
        worker = viewModelScope.launch(start = CoroutineStart.LAZY) { try {
            withContext(Dispatchers.IO) { writeCsvRecord(this@CsvLabViewModel, uri, payload) }; state = state.copy(
                status = "Rapport et CSV exportes")
        } catch (cause: CancellationException) { throw cause } catch (_: Exception) {
            state = state.copy(error = "Export incomplet. Le rapport local est conserve.")
        } finally { worker = null; state = state.copy(busy = false, saving = false) } }; worker?.start()
    }

    companion object {
        /**
         * Passes the context through; the view model keeps only its application context.
         */
        fun factory(context: Context): ViewModelProvider.Factory =
            viewModelFactory { initializer { CsvLabViewModel(context) } }
    }
}
