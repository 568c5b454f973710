/*
 * Lifecycle phases of a fixture run, shown as status text by PocketScreen.
 */
package io.lorlenex.pocket.prototype

enum class RunPhase { RESTORING, IDLE, RUNNING, SAVING, COMPLETED, ERROR, CANCELLED }
