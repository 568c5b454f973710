/*
 * Defines the audit file name and byte limits for CSV work, plus helpers that hash text with
 * SHA-256 and read a bounded stream as strict UTF-8.
 */
package io.lorlenex.pocket.prototype

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest

const val CSV_AUDIT_FILE = "pocket-csv-v1.json"
const val CSV_MAX_BYTES = 1_048_576
const val CSV_BUNDLE_BYTES = 4_194_304

/**
 * Hashes the string's UTF-8 bytes and renders each byte as two lowercase hex digits.
 */
fun csvSha256(text: String): String = MessageDigest.getInstance("SHA-256")
    .digest(text.toByteArray())
    .joinToString("") { "%02x".format(it) }

fun csvReadUtf8(input: InputStream, limit: Int): String {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        // Reads at most one byte past the limit so an oversized input is detected.
        val remaining = limit + 1 - output.size()
        val read = input.read(buffer, 0, minOf(buffer.size, remaining))
        if (read < 0) break
        // The requested length is always at least one after the size check, so a zero read means
        // the stream stalled.
        check(read > 0) { "Lecture du fichier interrompue." }
        output.write(buffer, 0, read)
        require(output.size() <= limit) { "Fichier trop volumineux (CSV : 1 Mio)." }
    }
    // Malformed UTF-8 throws CharacterCodingException instead of being replaced silently.
    return Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(output.toByteArray()))
        .toString()
}
