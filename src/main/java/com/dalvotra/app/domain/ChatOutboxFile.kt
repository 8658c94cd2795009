package com.dalvotra.app.domain

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * File-backed store for the chat outbox: an index file naming attachment files kept in the same
 * directory, each under the name the index records.
 *
 * [save] is atomic and clean-up-on-failure: it writes the index to a temporary name, syncs, then
 * renames it over the real one, so either the old complete index or the new complete one exists.
 * [load] recovers the entries of one owner, and [wipe] removes everything.
 */
object ChatOutboxFile {
    private const val INDEX = "index.txt"
    private const val TMP = "$INDEX.tmp"
    private const val VERSION = ""

    /** One attachment, as a line of the index records it. */
    data class Entry(
        val roomId: Int,
        val kind: String,
        val fileName: String,
        val mime: String,
        val durationSec: Int?,
        val clientId: String,
    )

    private fun Char.isUnsafe() = this == '\t' || this == '\n' || this == '\r'
    private fun String.isSafe() = none { it.isUnsafe() }

    private fun encode(
        owner: String,
        entries: List<Entry>,
    ): String = buildString {
        append(VERSION)
        append('\t')
        append(owner)
        append('\n')
        for (entry in entries) {
            append(entry.roomId)
            append('\t')
            append(entry.kind)
            append('\t')
            append(entry.fileName)
            append('\t')
            append(entry.mime)
            append('\t')
            append(entry.durationSec?.toString().orEmpty())
            append('\t')
            append(entry.clientId)
            append('\n')
        }
    }

    /** Null for anything that is not exactly six well-formed fields, so a bad line is just skipped. */
    private fun decode(line: String): Entry? {
        val f = line.split('\t')
        if (f.size != 6) return null
        val roomId = f[0].toIntOrNull() ?: return null
        if (f[1].isEmpty() || f[2].isEmpty() || f[5].isEmpty()) return null
        return Entry(roomId, f[1], f[2], f[3], f[4].toIntOrNull(), f[5])
    }

    /** Persists the whole directory atomically (temp + fsync + rename). Returns true only on success. */
    fun save(dir: File, owner: String, entries: List<Entry>): Boolean {
        return try {
            require(owner.isSafe() && entries.all { it.kind.isSafe() && it.fileName.isSafe() && it.mime.isSafe() && it.clientId.isSafe() })
            dir.mkdirs()
            val tmp = File(dir, TMP)
            tmp.outputStream().use { stream ->
                stream.write(encode(owner, entries).toByteArray(Charsets.UTF_8))
                stream.fd.sync()
            }
            Files.move(tmp.toPath(), File(dir, INDEX).toPath(), StandardCopyOption.REPLACE_EXISTING)
            true
        } catch (_: Exception) {
            runCatching {
                File(dir, TMP).delete()
            }
            false
        }
    }

    /**
     * Reads the directory for [owner], skipping malformed lines and lines whose file is gone, discarding
     * a directory that belongs to another user, and sweeping away on-disk files the directory does not
     * name.
     */
    fun load(dir: File, owner: String): List<Entry> {
        if (!dir.isDirectory) return emptyList()
        File(dir, TMP).delete()
        val index = File(dir, INDEX)
        val lines = try {
            if (index.isFile) index.readLines(Charsets.UTF_8) else emptyList()
        } catch (_: Exception) {
            emptyList()
        }
        val header = lines.firstOrNull()?.split('\t')
        val ours = header != null && header.size == 2 && header[0] == VERSION && header[1] == owner
        val parsed = if (!ours) {
            emptyList()
        } else {
            lines
                .drop(1)
                .mapNotNull(::decode)
                .filter { File(dir, it.fileName).isFile }
        }
        // Sweep away files the directory does not name.
        val named = parsed.map { it.fileName }.toSet()
        dir.listFiles()?.forEach { if (it.name != INDEX && !named.contains(it.name)) it.delete() }
        if (!ours) index.delete()
        return parsed
    }

    /**
     * Takes ownership of an already-created [src] file as `dir/<clientId>.<ext>`, renaming it on the
     * same filesystem or copying across one and removing the source; null (and no leftover file) if it
     * could not be placed.
     */
    fun adopt(dir: File, src: File, clientId: String): File? {
        if (!src.isFile) return null
        dir.mkdirs()
        val ext = src.extension.ifBlank { "bin" }
        val dest = File(dir, "$clientId.$ext")
        if (src.renameTo(dest)) return dest
        return try {
            src.copyTo(dest, overwrite = true)
            src.delete()
            dest
        } catch (_: Exception) {
            dest.delete()
            null
        }
    }

    /** Removes every file in the directory. Best effort. */
    fun wipe(dir: File) {
        dir.listFiles()?.forEach { it.delete() }
    }
}
