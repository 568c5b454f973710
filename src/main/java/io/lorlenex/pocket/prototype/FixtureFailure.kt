/*
 * Failure outcome of a fixture, carrying an error code and a message.
 */
package io.lorlenex.pocket.prototype

data class FixtureFailure(val errorCode: String, val message: String) : FixtureOutcome
