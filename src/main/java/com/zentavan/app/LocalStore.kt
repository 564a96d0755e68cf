/*
 * Keeps the whole AppData as one JSON string under a single key in private SharedPreferences, and
 * each save overwrites it.
 */
package com.zentavan.app

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class LocalStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("xt_dialog", Context.MODE_PRIVATE)
    /**
     * Unknown keys are ignored, so stored JSON with extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Missing or unparsable data yields an empty AppData.
    fun load(): AppData {
        return runCatching {
            json.decodeFromString<AppData>(prefs.getString("data", "") ?: "")
        }.getOrDefault(AppData())
    }

    fun save(value: AppData) {
        // apply() writes asynchronously, so save returns before the disk write ends.
        prefs.edit().putString("data", json.encodeToString(value)).apply()
    }
}
