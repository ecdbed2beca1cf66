package com.a2t.gamedownloader.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The one preferences store behind [AppPreferences]. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
