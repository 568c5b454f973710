/*
 * Loads the native library when this object is first used, then exposes one native fixture run
 * that returns a string.
 */
package io.lorlenex.pocket.prototype

object NativeBridge {
    init {
        System.loadLibrary("lorlenex_pocket")
    }

    external fun runFixture(referenceJson: String, emaPeriod: Int, feeBps: Int): String
}
