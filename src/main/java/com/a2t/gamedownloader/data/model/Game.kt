/*
 * Turns backend app records into Game values and orders them by upload time. Each record's title
 * id comes from its own field or, failing that, from a 16-hex-digit run in the file name. That id
 * then yields the base title id, the game type and a fallback icon URL. The record's timestamp
 * string becomes Unix seconds through a chain of parsers, and the comparator sorts newest first.
 */
package com.a2t.gamedownloader.data.model

data class Game(
    val url: String,
    val appId: Int = 0,
    val size: Long = 0,
    val titleId: String = "",
    val baseTitleId: String = "",
    val name: String = "",
    val gameType: String = "BASE",
    val iconUrl: String = "",
    val publisher: String = "",
    val description: String = "",
    val sizeText: String = "",
    val isVietHoa: Boolean = false,
    val isNew: Boolean = false,
    val apiIndex: Int = 0,
    val fileName: String = "",
    /** Unix timestamp từ updatedAt / createdAt, dùng để sort. */
    val uploadAt: Long = 0L,
) {
    companion object {
        /**
         * The lookarounds reject a 16-digit run that sits inside a longer hex run, so part of a
         * longer number is never taken as an id.
         */
        private val TITLE_ID_RE = Regex("(?<![0-9A-Fa-f])([0-9A-Fa-f]{16})(?![0-9A-Fa-f])")

        fun fromBackendApps(apps: List<com.a2t.gamedownloader.data.api.BackendApp>, vietHoaIds: Set<Int> = emptySet()): List<Game> =
            apps.mapIndexed { idx, app ->
                val tid = app.titleId.uppercase().ifEmpty { extractTitleId(app.fileName) }
                // An empty title id leaves the base id empty, which also turns off the icon
                // fallback below.
                val btid = if (tid.isNotEmpty()) baseTitleId(tid) else ""
                val size = app.fileSize
                // Ưu tiên updatedAt, fallback createdAt
                val rawTs = app.updatedAt.ifEmpty { app.createdAt }
                Game(
                    url = app.id.toString(),          // dùng id thay url
                    appId = app.id,
                    size = size,
                    titleId = tid,
                    baseTitleId = btid,
                    name = app.title.ifEmpty { app.fileName.ifEmpty { "Unknown" } },
                    gameType = detectType(tid),
                    iconUrl = app.coverUrl.ifEmpty { app.icon }.ifEmpty {
                        // Used only when both coverUrl and icon are empty.
                        if (btid.isNotEmpty()) "https://tinfoil.media/ti/$btid/256/256/" else ""
                    },
                    publisher = app.author,
                    description = app.description,
                    sizeText = formatSize(size),
                    isVietHoa = app.id in vietHoaIds,
                    isNew = false,
                    apiIndex = idx,
                    fileName = app.fileName,
                    uploadAt = parseUploadTs(rawTs),
                )
            }

        /**
         * Newest upload comes first, and equal timestamps put the higher appId first. Games whose
         * timestamp failed to parse have 0, so they sort to the end.
         */
        fun uploadDateComparator(): Comparator<Game> =
            compareByDescending<Game> { it.uploadAt }
                .thenByDescending { it.appId }

        fun sortByUpload(games: MutableList<Game>) {
            games.sortWith(uploadDateComparator())
        }

        private fun extractTitleId(filename: String): String {
            val m = TITLE_ID_RE.find(filename)
            return m?.groupValues?.get(1)?.uppercase() ?: ""
        }

        /**
         * Keeps the first 13 characters and zeroes the last three, so "0100ABCD12341001" becomes
         * "0100ABCD12341000".
         */
        private fun baseTitleId(tid: String): String = tid.take(13) + "000"

        private fun parseUploadTs(raw: String): Long {
            if (raw.isBlank()) return 0L
            val s = raw.trim().removeSuffix(" UTC").trim()
            // A positive plain number is taken as epoch seconds as is; zero or negative falls
            // through to date parsing.
            s.toLongOrNull()?.takeIf { it > 0 }?.let { return it }
            return try {
                // If this parse throws, the ISO_DATE_TIME parser is tried next, and then the
                // zone-less patterns.
                java.time.Instant.parse(s.replace("Z", "+00:00")).epochSecond
            } catch (_: Exception) {
                try {
                    java.time.Instant.from(java.time.format.DateTimeFormatter.ISO_DATE_TIME.parse(s)).epochSecond
                } catch (_: Exception) {
                    // Thử parse không có timezone (coi là UTC)
                    val patterns = listOf(
                        "yyyy-MM-dd HH:mm:ss",
                        "yyyy-MM-dd'T'HH:mm:ss",
                    )
                    var ts = 0L
                    for (p in patterns) {
                        try {
                            // The first 19 characters hold the date and time to the second, so
                            // fractional seconds or a trailing offset are dropped and the time is
                            // read as UTC. If no pattern matches, the result stays 0.
                            val dt = java.time.LocalDateTime.parse(s.take(19),
                                java.time.format.DateTimeFormatter.ofPattern(p))
                            ts = dt.toInstant(java.time.ZoneOffset.UTC).epochSecond
                            break
                        } catch (_: Exception) {}
                    }
                    ts
                }
            }
        }

        private fun detectType(tid: String): String {
            if (tid.isEmpty()) return "BASE"
            // A suffix of "0000" gives BASE and "0800" gives UPDATE. Otherwise the suffix is read
            // as hex: "1002" is 4098, which is even and at least 2, so DLC; "0001" is odd, so
            // UPDATE. A suffix that isn't hex gives BASE.
            val last4 = tid.takeLast(4).uppercase()
            return when (last4) {
                "0000" -> "BASE"
                "0800" -> "UPDATE"
                else -> {
                    val v = last4.toIntOrNull(16) ?: return "BASE"
                    if (v % 2 == 0 && v >= 2) "DLC" else "UPDATE"
                }
            }
        }

        /**
         * Uses binary units, so 1,610,612,736 bytes shows as "1.5 GB". String.format uses the
         * default locale, so the decimal separator can differ.
         */
        fun formatSize(size: Long): String = when {
            size >= 1_073_741_824 -> "%.1f GB".format(size / 1_073_741_824.0)
            size >= 1_048_576     -> "%.0f MB".format(size / 1_048_576.0)
            size >= 1_024         -> "%.0f KB".format(size / 1_024.0)
            else                  -> "$size B"
        }
    }
}
