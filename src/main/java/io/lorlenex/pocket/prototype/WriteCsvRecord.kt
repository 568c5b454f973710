/*
 * Writes a record string to a content URI.
 */
package io.lorlenex.pocket.prototype

import android.net.Uri

internal fun writeCsvRecord(model: CsvLabViewModel, uri: Uri, record: String) {
    // Mode "wt" truncates old content; a null stream throws IllegalStateException.
    model.app.contentResolver.openOutputStream(uri, "wt")?.use { it.write(record.toByteArray()) }
        ?: error("Destination inaccessible.")
}
