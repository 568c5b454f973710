package io.lorlenex.pocket.prototype

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException

/** Reads the reference asset, runs the native fixture and keeps the audit file. */
internal class LocalFixtureBackend(context: Context) : FixtureBackend {
    private val app = context.applicationContext
    private val audit = AtomicFile(File(app.filesDir, "pocket-trials-v2.json"))

    override fun run(settings: ExperimentSettings): String =
        NativeBridge.runFixture(
            app.assets.open("reference-pc.json").bufferedReader().use { it.readText() },
            settings.emaPeriod,
            settings.feeBps,
        )

    override fun readAudit(): String? = try {
        audit.openRead().use {
            // Reject files over 1 MiB (1,048,576 bytes) before readBytes loads the whole file into
            // memory.
            require(it.channel.size() <= 1_048_576L) { "History too large" }
            it.readBytes().toString(Charsets.UTF_8)
        }
    } catch (_: FileNotFoundException) {
        // A base file that exists but could not be opened is an error, not an empty history.
        check(!audit.baseFile.exists()) { "History unreadable" }
        // A leftover legacy result file is reported instead of being treated as an empty history.
        check(!File(app.filesDir, "pocket-last-result.json").exists()) { "Legacy result preserved" }
        // Null only when neither the history nor the legacy file exists.
        null
    }

    override fun saveAudit(raw: String) {
        // The previous file stays intact until finishWrite commits the new bytes.
        val stream = audit.startWrite()
        try {
            stream.write(raw.toByteArray(Charsets.UTF_8))
            audit.finishWrite(stream)
        } catch (failure: Exception) {
            // Discards the partial write, then rethrows so the caller sees the failure.
            audit.failWrite(stream)
            throw failure
        }
    }
}
