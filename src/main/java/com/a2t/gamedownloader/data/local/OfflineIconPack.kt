/*
 * Reads offline icon packs and turns title-id text into an ordered list of numeric ids to look up
 * in them. loadBinaryPack checks the file's magic first. A "META" file goes to a fixed 65535-slot
 * table. Any other file uses the "CFICONP1" header, and its first table entry decides whether the
 * binary-id loader or the ASCII-hex loader is tried first. Each loader returns a map from title id
 * to (offset, size), plus how those offsets are based. collectLookupCandidates supplies the keys
 * to try in that map, with the exact id first.
 */
package com.a2t.gamedownloader.data.local

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

private const val ICON_PACK_MAGIC = "CFICONP1"

private const val ICON_PACK_VERSION = 1

private const val ICON_PACK_ENTRY_SIZE = 32

/**
 * Caps the entry table at 16 MiB, which is at most 524,288 entries of 32 bytes.
 */
private const val MAX_ICON_PACK_INDEX_BYTES = 16 * 1024 * 1024

private const val MAX_ICON_BYTES = 16 * 1024 * 1024

/**
 * Clears the low 12 bits of an id; TITLE_ID_SUFFIX_MASK keeps only them. For example,
 * 0x0100ABCD12340800 has base 0x0100ABCD12340000 and suffix 0x800.
 */
private const val TITLE_ID_BASE_MASK = -0x1000L

private const val TITLE_ID_SUFFIX_MASK = 0xFFFL

private const val META_MAGIC = "META"

private const val META_RECORD_SIZE = 56

private const val META_HEADER_SIZE = 24

private const val META_SLOT_COUNT = 65535

/**
 * Equals 24 + 56 * 65535 = 3,669,984, the file position where META icon data begins.
 */
private const val META_BLOB_BASE = META_HEADER_SIZE + META_RECORD_SIZE * META_SLOT_COUNT

/**
 * Accepts only 16 hex digits whose first digit is 0, after trimming and uppercasing. Any other
 * input maps to "", which callers treat as no id.
 */
internal fun normalizeTitleIdHex(text: String): String {
    val tid = text.trim().uppercase()
    return when {
        tid.length == 16 -> {
            if (tid.all { it in '0'..'9' || it in 'A'..'F' } && tid[0] == '0') tid else ""
        }
        else -> ""
    }
}

private fun parseTitleIdHex(hex16: String): Long? {
    if (hex16.length != 16) return null
    return hex16.toLongOrNull(16)
}

private fun titleIdPrefix(tid: Long): Int = ((tid ushr 48) and 0xFFFF).toInt()

private fun replaceTitleIdPrefix(tid: Long, prefix16: Int): Long {
    return (tid and 0x0000FFFFFFFFFFFFL) or (prefix16.toLong() shl 48)
}

private fun inferMetaType(titleId: Long): String {
    return when ((titleId and TITLE_ID_SUFFIX_MASK).toInt()) {
        0 -> "application"
        2048 -> "patch"
        else -> "addon"
    }
}

/**
 * Any nonzero suffix maps to the id with its low 12 bits cleared, and a zero suffix keeps the id
 * unchanged.
 */
private fun getBaseTitleId(titleId: Long): Long {
    val key = titleId and TITLE_ID_BASE_MASK
    return when {
        (titleId and TITLE_ID_SUFFIX_MASK) == 0L -> titleId
        inferMetaType(titleId) == "patch" -> key
        inferMetaType(titleId) == "application" -> titleId
        else -> key
    }
}

private fun appendUnique(out: MutableList<Long>, value: Long) {
    // Zero is never a candidate. Duplicates are dropped, so the position of a value's first
    // insertion sets the lookup order.
    if (value == 0L) return
    if (!out.contains(value)) out.add(value)
}

private fun appendOfflineLookupCandidates(titleId: Long, out: MutableList<Long>) {
    if (titleId == 0L) return
    if ((titleId and TITLE_ID_SUFFIX_MASK) == 0L) {
        appendUnique(out, titleId)
    } else {
        appendUnique(out, getBaseTitleId(titleId))
        appendUnique(out, titleId)
    }

    // A 0x0103-prefixed base title is also looked up under the 0x0100 and 0x010A prefixes.
    val base = getBaseTitleId(titleId)
    // For example, base 0x0103ABCD12340000 also yields 0x0100ABCD12340000 and 0x010AABCD12340000.
    when (titleIdPrefix(base)) {
        0x0103 -> {
            appendUnique(out, replaceTitleIdPrefix(base, 0x0100))
            appendUnique(out, replaceTitleIdPrefix(base, 0x010A))
        }
    }
}

/**
 * For example, "0100ABCD12340800" gives [0x0100ABCD12340800, 0x0100ABCD12340000]. Invalid text
 * gives an empty list.
 */
internal fun collectLookupCandidates(titleIdHex: String): List<Long> {
    val normalized = normalizeTitleIdHex(titleIdHex)
    if (normalized.isEmpty()) return emptyList()
    val titleId = parseTitleIdHex(normalized) ?: return emptyList()
    val out = ArrayList<Long>()
    appendUnique(out, titleId)
    appendOfflineLookupCandidates(titleId, out)
    // The first 13 digits plus "000" equal the id with its low 12 bits cleared, so appendUnique
    // drops this key when that base is already listed.
    if (normalized.length >= 13) {
        val phpKey = normalized.substring(0, 13) + "000"
        parseTitleIdHex(phpKey)?.let { appendUnique(out, it) }
    }
    return out
}

private fun entryLooksLikeAsciiTitleId(raw16: ByteArray): Boolean {
    if (raw16.size < 16 || raw16[0] != '0'.code.toByte()) return false
    // Only the bytes up to the first NUL terminator must be hex digits.
    for (i in 0 until 16) {
        val b = raw16[i]
        if (b == 0.toByte()) break
        val c = b.toInt().toChar()
        if (!(c in '0'..'9' || c in 'A'..'F' || c in 'a'..'f')) return false
    }
    return true
}

private fun readBytesCompat(raf: RandomAccessFile, count: Int): ByteArray {
    val buf = ByteArray(count)
    raf.readFully(buf)
    return buf
}

private fun leInt(bytes: ByteArray, offset: Int): Int =
    ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN).int

private fun leLong(bytes: ByteArray, offset: Int): Long =
    ByteBuffer.wrap(bytes, offset, 8).order(ByteOrder.LITTLE_ENDIAN).long

private fun tryLoadMeta(file: File, fileSize: Long): PackLoadResult? {
    return RandomAccessFile(file, "r").use { f ->
        val magic = ByteArray(4)
        // The header is the magic, a 4-byte little-endian blob size, and 16 skipped bytes, 24
        // bytes in all.
        if (f.read(magic) != 4 || String(magic) != META_MAGIC) return null
        val headerRaw = readBytesCompat(f, 4)
        val totalBlobSize = leInt(headerRaw, 0)
        f.skipBytes(16)
        // The sum is computed as Long so that a large blob size cannot overflow Int.
        if (fileSize < META_BLOB_BASE.toLong() || fileSize < META_BLOB_BASE + totalBlobSize.toLong()) {
            return null
        }

        val parsed = LinkedHashMap<Long, Pair<Long, Int>>()
        for (i in 0 until META_SLOT_COUNT) {
            val rec = readBytesCompat(f, 16)
            val titleId = leLong(rec, 0)
            val offset = leInt(rec, 8)
            val size = leInt(rec, 12)
            // Only the first 16 bytes of each 56-byte slot are used. Skipping the other 40 keeps
            // the reader on the next slot boundary.
            f.skipBytes(40)

            // Offsets are relative to the blob start and must end within the declared blob. A
            // later slot with the same id overwrites an earlier one.
            if (titleId == 0L || size == 0 || size > MAX_ICON_BYTES ||
                offset < 0 || offset.toLong() + size > totalBlobSize) {
                continue
            }
            parsed[titleId] = offset.toLong() to size
        }
        if (parsed.isEmpty()) return null
        PackLoadResult(parsed, dataOffset = META_BLOB_BASE.toLong(), mode = PackOffsetMode.RELATIVE_TO_DATA)
    }
}

private fun tryLoadNroFormat(file: File, fileSize: Long): PackLoadResult? {
    return RandomAccessFile(file, "r").use { f ->
        val headerRaw = readBytesCompat(f, 32)
        if (headerRaw.size < 32) return null
        val magic = headerRaw.copyOf(8).decodeToString()
        val version = leInt(headerRaw, 8)
        val entrySize = leInt(headerRaw, 12)
        val entryCount = leInt(headerRaw, 16)
        val dataOffset = leLong(headerRaw, 24)

        if (magic != ICON_PACK_MAGIC) return null
        if (version != ICON_PACK_VERSION || entrySize != ICON_PACK_ENTRY_SIZE) return null
        if (entryCount <= 0) return null

        val tableBytes = entryCount.toLong() * ICON_PACK_ENTRY_SIZE
        if (tableBytes > MAX_ICON_PACK_INDEX_BYTES) return null
        // Data must start after the 32-byte header and the table. For example, 10 entries need
        // dataOffset of at least 352.
        if (dataOffset < 32 + tableBytes || dataOffset > fileSize) return null

        val parsed = LinkedHashMap<Long, Pair<Long, Int>>()
        for (i in 0 until entryCount) {
            val rec = readBytesCompat(f, ICON_PACK_ENTRY_SIZE)
            val titleId = leLong(rec, 0)
            val offset = leLong(rec, 8)
            val size = leInt(rec, 16)
            if (titleId == 0L || size == 0 || size > MAX_ICON_BYTES) continue
            val absStart = dataOffset + offset
            val absEnd = absStart + size
            // The check absStart < dataOffset rejects negative relative offsets. The stored offset
            // stays relative.
            if (absStart < dataOffset || absEnd > fileSize) continue
            parsed[titleId] = offset to size
        }
        if (parsed.isEmpty()) return null
        PackLoadResult(parsed, dataOffset = dataOffset, mode = PackOffsetMode.RELATIVE_TO_DATA)
    }
}

private fun tryLoadPhpFormat(file: File, fileSize: Long): PackLoadResult? {
    return RandomAccessFile(file, "r").use { f ->
        val headerRaw = readBytesCompat(f, 32)
        if (headerRaw.size < 32) return null
        val magic = headerRaw.copyOf(8).decodeToString()
        val version = leInt(headerRaw, 8)
        val entrySize = leInt(headerRaw, 12)
        val entryCount = leInt(headerRaw, 16)

        if (magic != ICON_PACK_MAGIC) return null
        if (version != ICON_PACK_VERSION || entrySize != ICON_PACK_ENTRY_SIZE) return null
        if (entryCount <= 0) return null

        val tableBytes = entryCount.toLong() * ICON_PACK_ENTRY_SIZE
        // This format has no separate data offset, so only the table itself has to fit in the
        // file.
        if (tableBytes > MAX_ICON_PACK_INDEX_BYTES || 32 + tableBytes > fileSize) return null

        val parsed = LinkedHashMap<Long, Pair<Long, Int>>()
        for (i in 0 until entryCount) {
            val rec = readBytesCompat(f, ICON_PACK_ENTRY_SIZE)
            val titleRaw = rec.copyOf(16)
            if (!entryLooksLikeAsciiTitleId(titleRaw)) continue
            val titleBuf = titleRaw.takeWhile { it != 0.toByte() }.toByteArray().decodeToString().uppercase()
            // Only names of exactly 16 hex digits parse, so shorter NUL-terminated names are
            // skipped.
            val titleId = parseTitleIdHex(titleBuf) ?: continue
            val absOff = leInt(rec, 16)
            val size = leInt(rec, 20)
            // Offsets here are absolute 32-bit file positions. They must be positive and the icon
            // must end within the file.
            if (size == 0 || size > MAX_ICON_BYTES || absOff <= 0 || absOff.toLong() + size > fileSize) continue
            parsed[titleId] = absOff.toLong() to size
        }
        if (parsed.isEmpty()) return null
        PackLoadResult(parsed, dataOffset = 0L, mode = PackOffsetMode.ABSOLUTE_FILE)
    }
}

/**
 * Returns null when no format yields any entry. I/O errors from the reads are not caught here.
 */
internal fun loadBinaryPack(file: File): PackLoadResult? {
    val fileSize = file.length()
    // 24 bytes is the META header size; other formats need at least 48, a 32-byte header and the
    // first entry's 16-byte title id, checked below.
    if (fileSize < META_HEADER_SIZE) return null

    val magicBytes = RandomAccessFile(file, "r").use { f -> readBytesCompat(f, 4) }
    // A META file never falls back to the other loaders.
    if (String(magicBytes) == META_MAGIC) {
        return tryLoadMeta(file, fileSize)
    }

    if (fileSize < 48) return null
    return RandomAccessFile(file, "r").use { f ->
        // The first table entry tells whether titles are stored as ASCII hex or as binary ids.
        f.seek(32)
        val titleRaw = readBytesCompat(f, 16)
        val asciiEntries = entryLooksLikeAsciiTitleId(titleRaw)

        // Binary first entries try the binary-id loader before the ASCII one. ASCII first entries
        // never fall through to the binary-id loader.
        if (!asciiEntries) {
            tryLoadNroFormat(file, fileSize)?.let { return it }
        }
        tryLoadPhpFormat(file, fileSize)?.let { return it }
        if (asciiEntries) return null
        tryLoadNroFormat(file, fileSize)
    }
}

internal fun isBinaryPack(file: File): Boolean {
    if (!file.isFile) return false
    return try {
        RandomAccessFile(file, "r").use { f ->
            val magic = readBytesCompat(f, 4)
            // "CFIC" is the first four bytes of the CFICONP1 magic. Only the magic is checked, and
            // a file shorter than 4 bytes throws EOFException, which becomes false.
            String(magic) == META_MAGIC || String(magic) == "CFIC"
        }
    } catch (_: Exception) {
        false
    }
}

internal fun isSqliteIconsDb(file: File): Boolean {
    if (!file.isFile) return false
    return try {
        RandomAccessFile(file, "r").use { f ->
            readBytesCompat(f, 16).toString(Charsets.US_ASCII).startsWith("SQLite format 3")
        }
    } catch (_: Exception) {
        false
    }
}
