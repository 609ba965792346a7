/*
 * Gives every Context a Preferences DataStore property, backed by the named preferences file and
 * created on first use.
 */
package com.solritro.haapidemo

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

val Context.configurationDataStore: DataStore<Preferences> by preferencesDataStore(
   name = "io.braveto.haapidemo.datastore.configuration"
)
