package com.a2t.gamedownloader.util

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract

/** Turns a tree Uri from the system folder picker into a file system path. */
object FolderPathResolver {
    private const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"

    /** Null for any provider other than external storage, whose tree ids are "volume:path". */
    fun fromTreeUri(context: Context, uri: Uri): String? {
        if (uri.authority != EXTERNAL_STORAGE_AUTHORITY) return null
        val treeId = DocumentsContract.getTreeDocumentId(uri)
        val volume = treeId.substringBefore(':')
        // A tree at the volume root yields an empty path and just the root. For example,
        // "primary:Download" gives the shared storage directory plus "/Download", and
        // "1234-ABCD:Games" gives "/storage/1234-ABCD/Games".
        val path = treeId.substringAfter(':', "")
        val root = if (volume.equals("primary", ignoreCase = true)) {
            Environment.getExternalStorageDirectory().absolutePath
        } else {
            "/storage/$volume"
        }
        return if (path.isEmpty()) root else "$root/$path"
    }
}
