/*
 * Shared result type for parse, covering both FixtureResult and FixtureFailure.
 */
package io.lorlenex.pocket.prototype

interface FixtureOutcome
