package io.lorlenex.pocket.prototype

/**
 * trials holds the saved history, newest first; sensitivityResults is empty until all nine runs
 * are verified.
 */
data class PocketUiState(
    val phase: RunPhase = RunPhase.IDLE,
    val workerBusy: Boolean = false,
    val settings: ExperimentSettings = ExperimentSettings(),
    val result: FixtureOutcome? = null,
    val scrubIndex: Int = 0,
    val canCompare: Boolean = false,
    val trials: List<SavedTrial> = emptyList(),
    val restoredFromHistory: Boolean = false,
    val historyNotice: String? = null,
    val detailsExpanded: Boolean = false,
    val sensitivityRunning: Boolean = false,
    val sensitivityCompleted: Int = 0,
    val sensitivityResults: List<FixtureResult> = emptyList(),
    val sensitivityNotice: String? = null,
)
