/*
 * Keeps the app's settings in the context's preferences DataStore. Each setting is read as a Flow
 * that maps the stored preferences to one value and falls back to a default when its key is
 * missing, while suspend setters write keys through edit. Login state is written as a pair, so the
 * saved code and the remember flag change together.
 */
package com.a2t.gamedownloader.data.local

import android.content.Context
import android.os.Environment
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class AppPreferences(private val context: Context) {

    companion object {
        private val SERVER_URL      = stringPreferencesKey("server_url")
        private val SAVED_CODE      = stringPreferencesKey("saved_code")
        private val REMEMBER_CODE   = booleanPreferencesKey("remember_code")
        private val DOWNLOAD_DIR    = stringPreferencesKey("download_dir")
        private val MAX_CONCURRENT  = intPreferencesKey("max_concurrent")
        private val KNOWN_URLS      = stringSetPreferencesKey("known_urls")

        const val DEFAULT_SERVER_URL = "http://app.gameserver.example"
        const val DEFAULT_MAX_CONCURRENT = 2
    }

    /**
     * Emits again on every store change, and until setServerUrl runs, readers get
     * DEFAULT_SERVER_URL.
     */
    val serverUrl: Flow<String> = context.dataStore.data.map { it[SERVER_URL] ?: DEFAULT_SERVER_URL }
    val savedCode: Flow<String> = context.dataStore.data.map { it[SAVED_CODE] ?: "" }
    val rememberCode: Flow<Boolean> = context.dataStore.data.map { it[REMEMBER_CODE] ?: false }
    /**
     * The fallback path is computed for each emission and is never written back to the store.
     */
    val downloadDir: Flow<String> = context.dataStore.data.map {
        it[DOWNLOAD_DIR] ?: getDefaultDownloadDir()
    }
    val maxConcurrent: Flow<Int> = context.dataStore.data.map { it[MAX_CONCURRENT] ?: DEFAULT_MAX_CONCURRENT }
    val knownUrls: Flow<Set<String>> = context.dataStore.data.map { it[KNOWN_URLS] ?: emptySet() }

    /**
     * Public Downloads folder plus an A2T Games subfolder; nothing here creates the directory.
     */
    private fun getDefaultDownloadDir(): String {
        return File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "A2T Games").absolutePath
    }

    suspend fun setServerUrl(url: String) {
        context.dataStore.edit { it[SERVER_URL] = url }
    }

    suspend fun setDownloadDir(dir: String) {
        context.dataStore.edit { it[DOWNLOAD_DIR] = dir }
    }

    suspend fun setMaxConcurrent(max: Int) {
        context.dataStore.edit { it[MAX_CONCURRENT] = max }
    }

    /**
     * One edit updates both keys together; with remember false the code is stored as an empty
     * string, so savedCode emits "".
     */
    suspend fun saveLogin(code: String, remember: Boolean) {
        context.dataStore.edit {
            it[REMEMBER_CODE] = remember
            it[SAVED_CODE] = if (remember) code else ""
        }
    }

    /**
     * Overwrites the whole stored set rather than merging with it.
     */
    suspend fun setKnownUrls(urls: Set<String>) {
        context.dataStore.edit { it[KNOWN_URLS] = urls }
    }

    /**
     * Leaves the same state as saveLogin with remember false.
     */
    suspend fun clearLogin() {
        context.dataStore.edit {
            it[SAVED_CODE] = ""
            it[REMEMBER_CODE] = false
        }
    }
}
