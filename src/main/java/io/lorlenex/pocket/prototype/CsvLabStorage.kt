package io.lorlenex.pocket.prototype

import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Null when the file does not exist; a file over CSV_BUNDLE_BYTES is an error. */
private fun readStored(file: AtomicFile): String? = try {
    file.openRead().use {
        require(it.channel.size() <= CSV_BUNDLE_BYTES) { "Rapport local trop volumineux." }
        it.readBytes().toString(Charsets.UTF_8)
    }
} catch (_: FileNotFoundException) {
    null
}

internal fun loadRecord(model: CsvLabViewModel): CsvRecord? = readStored(model.storage)?.let(CsvRecord::decode)

/** Atomic write of the record's bundle to `storage`; the previous report stays until it commits. */
internal suspend fun saveRecord(model: CsvLabViewModel, record: CsvRecord) =
    model.persistResearch(CSV_AUDIT_FILE, record.bundle())

/**
 * Reference A and the last fragility result; a file that exists but cannot be decoded throws. The
 * files are read where it is called (IO), the state is changed on the main thread like every other
 * change.
 */
internal suspend fun restoreReference(model: CsvLabViewModel) {
    fun stored(name: String) = readStored(AtomicFile(File(model.app.filesDir, name)))
    val reference = stored(CSV_REFERENCE_FILE)?.let(CsvRecord::decode)
    val stress = stored(CSV_STRESS_FILE)?.let(CsvStress::decode)
    withContext(Dispatchers.Main) { model.state = model.state.copy(reference = reference, stress = stress) }
}
