/*
 * Converts one or two saved trials to and from a versioned JSON document. On decode, each stored
 * raw fixture string is parsed again so that every trial carries its result.
 */
package io.lorlenex.pocket.prototype

import org.json.JSONArray
import org.json.JSONObject

object TrialHistory {
    fun encode(trials: List<SavedTrial>): String {
        // Only one or two trials are accepted, since `1 until 3` excludes 3; decode checks the
        // same count.
        require(trials.size in 1 until 3)
        val root = JSONObject().put("schema", "lorlenex.pocket_history.v1")
        val entries = JSONArray()
        trials.forEach { entries.put(JSONObject().put("recordedAtMillis", it.recordedAtMillis).put("raw", it.raw)) }
        return root.put("trials", entries).toString()
    }

    fun decode(raw: String): List<SavedTrial> {
        // Input longer than 1048576 characters is rejected before any JSON parsing.
        require(raw.length <= 1048576)
        val root = JSONObject(raw)
        require(root.getString("schema") == "lorlenex.pocket_history.v1")
        val entries = root.getJSONArray("trials")
        require(entries.length() in 1 until 3)
        return (0 until entries.length()).map { index ->
            val entry = entries.getJSONObject(index)
            val trialRaw = entry.getString("raw")
            val recordedAt = entry.getLong("recordedAtMillis")
            // A zero or negative timestamp throws IllegalArgumentException.
            require(recordedAt > 0)
            // Stored trials are expected to hold a successful fixture result.
            val result = FixtureJson.parse(trialRaw) as FixtureResult
            SavedTrial(trialRaw, recordedAt, result)
        }
    }
}
