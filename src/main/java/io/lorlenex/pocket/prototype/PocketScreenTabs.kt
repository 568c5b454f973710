/*
 * Draws three navigation tabs that scroll one shared lazy list to a section. The tabs scroll to
 * item 0, item 2, and the caller's replaySectionIndex. Each tab is selected when selectedSection
 * holds its order (0, 1 or 2), so selection follows state the caller updates, not the clicks. The
 * second and third tabs stay disabled until hasSavedResult is true, and each click starts the
 * scroll animation in the given coroutine scope.
 */
package io.lorlenex.pocket.prototype

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Emits bare Tab composables with no row of its own, so the caller supplies the surrounding tab
 * container.
 */
@Composable
internal fun PocketScreenTabs(
    scope: CoroutineScope,
    scroll: LazyListState,
    hasSavedResult: Boolean,
    replaySectionIndex: Int,
    selectedSection: State<Int>,
) {
    // The onClick lambda is remembered and keyed on scope and scroll, so it is rebuilt only when
    // one of them changes.
    Tab(
        selected = selectedSection.value == 0,
        onClick = remember(scope, scroll) {
            { scope.launch {
                scroll.animateScrollToItem(0)
            }
            }
        },
        modifier = Modifier.heightIn(min = 72.dp).testTag("nav_settings"),
        text = { Text("Réglages") },
        icon = {
            Icon(
                painter = appVectorPainter("ic_settings"),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
        },
    )
    // While disabled, this tab gets an accessibility state description and an unselected colour at
    // 0.38 alpha instead of 1.
    Tab(
        selected = selectedSection.value == 1,
        enabled = hasSavedResult,
        onClick = remember(scope, scroll) {
            { scope.launch {
                // The selection index and the list index differ here: selectedSection 1 maps to
                // list item 2.
                scroll.animateScrollToItem(2)
            }
            }
        },
        modifier = Modifier
            .heightIn(min = 72.dp)
            .testTag("nav_result")
            .semantics {
                // The description is set only when disabled, so an enabled tab keeps its default
                // semantics.
                if (!hasSavedResult) {
                    stateDescription = "Disponible après un essai enregistré"
                }
            },
        text = { Text("Résultat") },
        icon = {
            Icon(
                painter = appVectorPainter("ic_result"),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
        },
        unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(
            alpha = if (hasSavedResult) 1f else 0.38f,
        ),
    )
    // replaySectionIndex is a remember key, so a changed index gives a new lambda instead of
    // scrolling to the old position.
    Tab(
        selected = selectedSection.value == 2,
        enabled = hasSavedResult,
        onClick = remember(scope, scroll, replaySectionIndex) {
            { scope.launch { scroll.animateScrollToItem(replaySectionIndex) } }
        },
        modifier = Modifier
            .heightIn(min = 72.dp)
            .testTag("nav_replay")
            .semantics {
                if (!hasSavedResult) {
                    stateDescription = "Disponible après un essai enregistré"
                }
            },
        text = { Text("Replay") },
        icon = {
            Icon(
                painter = appVectorPainter("ic_replay"),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
        },
        unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(
            alpha = if (hasSavedResult) 1f else 0.38f,
        ),
    )
}
