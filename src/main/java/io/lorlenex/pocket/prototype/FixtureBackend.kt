/*
 * Runs a fixture with given settings and reads or saves a raw audit text.
 */
package io.lorlenex.pocket.prototype

import java.io.IOException

interface FixtureBackend {
    /**
     * Callers of run must handle the declared IOException.
     */
    @Throws(IOException::class)
    fun run(settings: ExperimentSettings): String
    fun readAudit(): String?
    fun saveAudit(raw: String)
}
