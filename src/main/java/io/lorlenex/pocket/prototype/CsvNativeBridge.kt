/*
 * Loads the lorlenex_pocket native library on first use of the object and exposes its CSV run
 * entry point.
 */
package io.lorlenex.pocket.prototype

object CsvNativeBridge {
    init {
        System.loadLibrary("lorlenex_pocket")
    }

    external fun runCsv(csv: String, emaPeriod: Int, feeBps: Int): String
}
