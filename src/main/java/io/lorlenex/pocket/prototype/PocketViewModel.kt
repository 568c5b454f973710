/*
 * Holds the prototype screen's observable state and runs at most one background job at a time: the
 * history restore started at construction, a single fixture run, or the grid comparison. Each job
 * is launched lazily, stored in `worker` and only then started, and clears `worker` and
 * `workerBusy` in its finally block. A generation counter, bumped by each launch and by cancel,
 * decides whether a late outcome may still be written to state. Fixture calls go through
 * executeFixture, which turns backend output or any non-cancellation error into a (json, outcome)
 * pair.
 */
package io.lorlenex.pocket.prototype

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * État et actions du prototype. Les appels natifs s'exécutent sur Dispatchers.Default ;
 * l'historique local est lu et écrit sur IO.
 */
class PocketViewModel(private val backend: FixtureBackend) : ViewModel() {
    /**
     * Starts in RESTORING with workerBusy true, so configure refuses changes until the restore
     * job's finally clears the flag.
     */
    var state by mutableStateOf(PocketUiState(phase = RunPhase.RESTORING, workerBusy = true))
        private set

    /**
     * Set while a launched job has not reached its finally; run and compareSettings refuse to
     * start while it is non-null, and cancel only acts on it.
     */
    private var worker: Job? = null

    // Incrémentée à chaque lancement ou annulation : un résultat tardif d'une génération
    // périmée n'est jamais publié.
    private var generation: Long = 0

    init {
        // LAZY start lets the assignment to worker happen before the body runs, so a finally that
        // clears worker cannot be overwritten by the assignment afterwards.
        worker = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                val trials = withContext(Dispatchers.IO) {
                    backend.readAudit()
                        // Aucun historique enregistré ou décodable : liste vide.
                        ?.let { TrialHistory.decode(it) }
                        ?: emptyList()
                }
                // The first entry is the newest, since run prepends each new trial.
                val latest = trials.firstOrNull()?.result
                state = state.copy(
                    phase = if (latest == null) RunPhase.IDLE else RunPhase.COMPLETED,
                    result = latest,
                    scrubIndex = latest?.equity?.lastIndex ?: 0,
                    canCompare = latest != null,
                    settings = latest?.let {
                        // The stored fee is a Double truncated by toInt, so 12.0 becomes 12.
                        ExperimentSettings(it.fixture.emaPeriod, it.fixture.feeBps.toInt())
                    } ?: state.settings,
                    trials = trials,
                    restoredFromHistory = latest != null,
                )
            } catch (cancellation: CancellationException) {
                // Rethrown so that a cancelled restore is not reported as an unreadable history.
                throw cancellation
            } catch (e: Exception) {
                // L'historique illisible n'est ni purgé ni réécrit ; l'écran quitte tout de même RESTORING.
                state = state.copy(
                    phase = RunPhase.IDLE,
                    historyNotice = "Historique illisible ou ancien format. Fichier conservé.",
                )
            } finally {
                worker = null
                state = state.copy(workerBusy = false)
            }
        }
        worker?.start()
    }

    fun configure(settings: ExperimentSettings) {
        // Un worker occupé conserve inchangée la configuration capturée.
        if (!state.workerBusy) state = state.copy(settings = settings)
    }

    /**
     * Exécute séquentiellement toutes les combinaisons période EMA x frais autorisées et ne
     * publie la matrice comparative que si chaque calcul est vérifié.
     */
    fun compareSettings() {
        // Returns silently while any job, including the initial restore, is still active.
        if (worker != null) return
        generation += 1
        val runGeneration = generation
        // Previous sensitivityResults stay in state until a new comparison fully succeeds.
        state = state.copy(workerBusy = true, sensitivityRunning = true, sensitivityCompleted = 0, sensitivityNotice = null)
        worker = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                val outcomes = ArrayList<FixtureResult>()
                for (ema in ExperimentSettings.EMA_PERIODS) {
                    for (fee in ExperimentSettings.FEE_BPS) {
                        // Combinations run one after another; only the outcome is kept, and the
                        // raw JSON is dropped.
                        val outcome = withContext(Dispatchers.Default) { executeFixture(ExperimentSettings(ema, fee)).second }
                        // Checked after each native call so that a cancelled comparison stops
                        // before counting the result.
                        ensureActive()
                        // Un seul calcul non vérifié invalide toute la comparaison.
                        require(outcome is FixtureResult && outcome.matches) { "Unverified grid result" }
                        outcomes += outcome
                        // Progress is published after each verified combination, so
                        // sensitivityCompleted climbs 1, 2, 3 and so on.
                        state = state.copy(sensitivityCompleted = outcomes.size)
                    }
                }
                // Once the requestSha256 key is removed, every result must carry the same identity
                // map, so the distinct count must be exactly 1.
                require(outcomes.map { it.identity.filterKeys { key -> key != "requestSha256" } }.distinct().size == 1) { "Mixed grid identities" }
                // cancel bumps generation, so a comparison cancelled after its last calculation
                // publishes nothing.
                if (runGeneration == generation) {
                    state = state.copy(sensitivityResults = outcomes.toList())
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (e: Exception) {
                if (runGeneration == generation) {
                    state = state.copy(sensitivityNotice = "Comparaison interrompue : les neuf calculs n'ont pas tous été vérifiés. Aucun résultat partiel publié.")
                }
            } finally {
                worker = null
                // Runs on success, failure and cancellation alike, so the screen always leaves its
                // busy state.
                state = state.copy(workerBusy = false, sensitivityRunning = false)
            }
        }
        worker?.start()
    }

    fun run() {
        if (worker != null) return
        generation += 1
        val runGeneration = generation
        // Les réglages sont capturés avant le lancement ; executeFixture vérifie que le
        // résultat natif les respecte.
        val captured = state.settings
        // The old result is cleared while running, but the saved trials list is kept.
        state = state.copy(phase = RunPhase.RUNNING, workerBusy = true, result = null)

        worker = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                // executeFixture throws only on cancellation, so outcome may be a FixtureFailure
                // here instead of an exception.
                val (rawResult, outcome) = withContext(Dispatchers.Default) { executeFixture(captured) }
                ensureActive()
                if (runGeneration == generation && outcome is FixtureResult) {
                    // Le JSON brut enregistré est exactement celui analysé pour produire `outcome`.
                    val trials = (listOf(SavedTrial(rawResult, System.currentTimeMillis(), outcome)) + state.trials).take(2)
                    // cancel only acts in RUNNING, so once in SAVING this job is no longer
                    // cancelled by it.
                    state = state.copy(phase = RunPhase.SAVING)
                    // NonCancellable keeps the write from being abandoned partway through by a
                    // cancellation of this job.
                    withContext(NonCancellable + Dispatchers.IO) {
                        backend.saveAudit(TrialHistory.encode(trials))
                    }
                    state = state.copy(
                        phase = RunPhase.COMPLETED,
                        result = outcome,
                        scrubIndex = outcome.equity.lastIndex,
                        canCompare = true,
                        trials = trials,
                        restoredFromHistory = false,
                        historyNotice = null,
                    )
                } else if (runGeneration == generation) {
                    // Un échec sérialisé termine l'essai en ERROR plutôt que de rester en RUNNING.
                    state = state.copy(phase = RunPhase.ERROR, result = outcome)
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (e: Exception) {
                // Reached when encoding or saving the history throws; the trials list in state is
                // left as it was because the updated copy is never written.
                if (runGeneration == generation) {
                    state = state.copy(
                        phase = RunPhase.ERROR,
                        result = FixtureFailure("LOCAL_AUDIT_FAILED", "Essai non enregistré. Le dernier résultat reste inchangé."),
                    )
                }
            } finally {
                worker = null
                state = state.copy(workerBusy = false)
            }
        }
        worker?.start()
    }

    /**
     * Each error, except cancellation, becomes a failure code plus its JSON, so callers always
     * receive a pair.
     */
    internal fun executeFixture(settings: ExperimentSettings): Pair<String, FixtureOutcome> = try {
        val json = backend.run(settings)
        val outcome = FixtureJson.parse(json)
        if (outcome is FixtureResult) {
            // The fee is compared as a Double, so setting 10 must come back as 10.0; a mismatch is
            // caught below as INVALID_NATIVE_RESULT.
            require(outcome.fixture.emaPeriod == settings.emaPeriod && outcome.fixture.feeBps == settings.feeBps.toDouble()) { "Native settings mismatch" }
        }
        json to outcome
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (e: LinkageError) {
        fixtureError("NATIVE_LIBRARY_UNAVAILABLE", "La bibliothèque native est absente ou incompatible.")
    } catch (e: FileNotFoundException) {
        fixtureError("REFERENCE_MISSING", "La référence PC embarquée est absente.")
    } catch (e: IOException) {
        fixtureError("REFERENCE_READ_FAILED", "La référence PC est illisible.")
    } catch (e: Exception) {
        fixtureError("INVALID_NATIVE_RESULT", "Le résultat natif ne respecte pas le contrat du prototype.")
    }

    private fun fixtureError(code: String, message: String): Pair<String, FixtureOutcome> {
        val failure = FixtureFailure(code, message)
        // The failure is paired with its own JSON form, so an error has the same (json, outcome)
        // shape as a native response.
        return FixtureJson.failureJson(failure) to failure
    }

    fun cancel() {
        // A running comparison is cancelled first; phase and result are left untouched, so the
        // last run stays visible.
        if (state.sensitivityRunning && worker != null) {
            generation += 1
            state = state.copy(sensitivityNotice = "Comparaison annulée. Vos essais enregistrés restent inchangés.")
            worker?.cancel()
            return
        }
        // La nouvelle génération rend un résultat tardif inapplicable à l'état observable.
        if (state.phase == RunPhase.RUNNING && worker != null) {
            generation += 1
            // Moving to CANCELLED also makes a second cancel call a no-op, since it no longer
            // matches RUNNING.
            state = state.copy(phase = RunPhase.CANCELLED, result = null)
            worker?.cancel()
        }
    }

    fun toggleDetails() {
        state = state.copy(detailsExpanded = !state.detailsExpanded)
    }

    /**
     * Clamps into the newest saved trial's equity range, not into state.result: with 100 points,
     * 500 gives 99 and -3 gives 0. Does nothing when no trial is saved.
     */
    fun replay(index: Int) {
        val result = state.trials.firstOrNull()?.result ?: return
        state = state.copy(scrubIndex = index.coerceIn(result.equity.indices))
    }

    companion object {
        fun factory(context: Context): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // Any other requested class throws IllegalArgumentException instead of
                    // receiving a mistyped instance.
                    require(modelClass == PocketViewModel::class.java)
                    // applicationContext keeps the backend from holding on to an Activity.
                    return PocketViewModel(LocalFixtureBackend(context.applicationContext)) as T
                }
            }
    }
}
