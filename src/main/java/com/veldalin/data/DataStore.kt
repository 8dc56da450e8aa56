package com.veldalin.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** One preferences store per process, shared by every DataStoreManager. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "veldalin")
