package com.example.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// Ekstensi Context untuk DataStore Preferences
internal val Context.examConfigDataStore: DataStore<Preferences> by preferencesDataStore(name = "examshield_config")
