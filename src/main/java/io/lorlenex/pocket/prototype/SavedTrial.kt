package io.lorlenex.pocket.prototype

/**
 * One history entry: the raw native JSON exactly as saved, and its parsed result.
 */
data class SavedTrial(val raw: String, val recordedAtMillis: Long, val result: FixtureResult)
