/*
 * Starts on the Pocket screen and swaps to the CSV lab ("Mes données") through one saveable flag,
 * wiring every lab callback to a CsvLabViewModel method. Both view models come from factories
 * bound to this activity, so they outlive configuration changes. The two pickers are registered as
 * property initializers, before the activity starts, as registerForActivityResult requires. The
 * export picker is launched only when prepareExport returns a name, and its URI is then handed to
 * export.
 */
package io.lorlenex.pocket.prototype

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

/** Hosts the Pocket screen and "Mes données", with the document pickers the CSV lab needs. */
class MainActivity : ComponentActivity() {
    private val pocket: PocketViewModel by viewModels { PocketViewModel.factory(this) }
    private val csvLab: CsvLabViewModel by viewModels { CsvLabViewModel.factory(this) }
    /**
     * A dismissed picker yields null, which is dropped here so importFile only ever receives a
     * chosen document.
     */
    private val importCsv = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(csvLab::importFile)
    }
    /**
     * CreateDocument takes the suggested file name as its input; whatever URI the picker returns
     * goes to export as it is.
     */
    private val exportReport = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        csvLab.export(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                // rememberSaveable keeps the open screen across rotation and process recreation;
                // false means the Pocket screen.
                var data by rememberSaveable { mutableStateOf(false) }
                // Back is intercepted only while the lab is shown; on the Pocket screen the
                // handler is disabled and back behaves normally.
                BackHandler(enabled = data) { data = false }
                if (data) {
                    CsvLabScreen(
                        state = csvLab.state,
                        onBack = { data = false },
                        onImport = { importCsv.launch(arrayOf("text/*")) },
                        onExample = csvLab::example,
                        onConfigure = csvLab::configure,
                        onRun = csvLab::rerun,
                        onCancel = csvLab::cancel,
                        onExport = { csvLab.prepareExport()?.let(exportReport::launch) },
                        onPin = csvLab::pinReference,
                        onStress = csvLab::stress,
                    )
                } else {
                    PocketScreen(pocket, onOpenData = { data = true })
                }
            }
        }
    }
}
