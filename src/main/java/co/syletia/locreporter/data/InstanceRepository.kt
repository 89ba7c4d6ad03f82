/*
 * Keeps the instance settings, the tracking switch and the last fix and upload status in one
 * Preferences DataStore. Each is exposed both as a Flow that emits again after writes and as a
 * suspend one-shot read. Every writer runs a single edit transaction that touches only its own
 * keys, so saving the config does not undo a status write, and the reverse. On read, missing keys
 * become empty strings, zeros, false or the default interval.
 */
package co.syletia.locreporter.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The app's Preferences DataStore, one per process. */
private val Context.dataStore by preferencesDataStore(name = "instance")

/**
 * DataStore persistence for the instance config, the tracking switch and the last fix/upload status.
 */
class InstanceRepository(private val context: Context) {

    // Missing string keys read as empty, and a missing interval reads as
    // InstanceConfig.DEFAULT_INTERVAL.
    val config: Flow<InstanceConfig> = context.dataStore.data.map { it.toConfig() }

    // Reads false until setTrackingEnabled has stored a value, and false again after clearConfig
    // removes it.
    val trackingEnabled: Flow<Boolean> = context.dataStore.data.map { it[KEY_TRACKING] ?: false }

    // Absent status keys read as 0, 0.0 or an empty string.
    val status: Flow<Status> = context.dataStore.data.map { it.toStatus() }

    /** Snapshot of the current config. */
    suspend fun current(): InstanceConfig = context.dataStore.data.first().toConfig()

    // Takes only the current value. Unlike trackingEnabled, it does not follow later changes.
    suspend fun isTrackingEnabled(): Boolean = context.dataStore.data.first()[KEY_TRACKING] ?: false

    suspend fun saveConfig(config: InstanceConfig) {
        context.dataStore.edit { p ->
            p[KEY_INSTANCE] = config.instance
            p[KEY_POD_URL] = config.podUrl
            p[KEY_SUPABASE_URL] = config.supabaseUrl
            p[KEY_ANON_KEY] = config.anonKey
            // The interval passes through clampInterval on write only. The read path in toConfig
            // does not clamp it again.
            p[KEY_INTERVAL] = InstanceConfig.clampInterval(config.intervalMinutes)
        }
    }

    suspend fun setTrackingEnabled(enabled: Boolean) {
        context.dataStore.edit { p ->
            p[KEY_TRACKING] = enabled
        }
    }

    // Time and both coordinates are written in one edit, so a status reader never sees a new time
    // paired with old coordinates.
    suspend fun recordFix(lat: Double, lng: Double, fixTime: Long) {
        context.dataStore.edit { p ->
            p[KEY_LAST_FIX_TIME] = fixTime
            p[KEY_LAST_LAT] = lat
            p[KEY_LAST_LNG] = lng
        }
    }

    // When at is not given, it is the wall-clock time at the moment of the call.
    suspend fun recordUpload(result: String, at: Long = System.currentTimeMillis()) {
        context.dataStore.edit { p ->
            p[KEY_LAST_UPLOAD_TIME] = at
            p[KEY_LAST_UPLOAD_RESULT] = result
        }
    }

    // The interval and the last fix and upload status are kept. After this call, config reads four
    // empty strings with the previous interval.
    suspend fun clearConfig() {
        context.dataStore.edit { p ->
            p.remove(KEY_INSTANCE)
            p.remove(KEY_POD_URL)
            p.remove(KEY_SUPABASE_URL)
            p.remove(KEY_ANON_KEY)
            p.remove(KEY_TRACKING)
        }
    }

    // Example: an empty store yields four empty strings and DEFAULT_INTERVAL.
    private fun Preferences.toConfig() = InstanceConfig(
        instance = this[KEY_INSTANCE].orEmpty(),
        podUrl = this[KEY_POD_URL].orEmpty(),
        supabaseUrl = this[KEY_SUPABASE_URL].orEmpty(),
        anonKey = this[KEY_ANON_KEY].orEmpty(),
        intervalMinutes = this[KEY_INTERVAL] ?: InstanceConfig.DEFAULT_INTERVAL
    )

    private fun Preferences.toStatus() = Status(
        lastFixTime = this[KEY_LAST_FIX_TIME] ?: 0L,
        lastLat = this[KEY_LAST_LAT] ?: 0.0,
        lastLng = this[KEY_LAST_LNG] ?: 0.0,
        lastUploadTime = this[KEY_LAST_UPLOAD_TIME] ?: 0L,
        lastUploadResult = this[KEY_LAST_UPLOAD_RESULT].orEmpty()
    )

    data class Status(
        val lastFixTime: Long,
        val lastLat: Double,
        val lastLng: Double,
        val lastUploadTime: Long,
        val lastUploadResult: String
    )

    // These strings are the stored key names. Renaming one leaves earlier saved values
    // unreachable, so they read as defaults.
    companion object {
        private val KEY_INSTANCE = stringPreferencesKey("instance")
        private val KEY_POD_URL = stringPreferencesKey("podUrl")
        private val KEY_SUPABASE_URL = stringPreferencesKey("supabaseUrl")
        private val KEY_ANON_KEY = stringPreferencesKey("anonKey")
        private val KEY_INTERVAL = intPreferencesKey("intervalMinutes")
        private val KEY_TRACKING = booleanPreferencesKey("trackingEnabled")
        private val KEY_LAST_FIX_TIME = longPreferencesKey("lastFixTime")
        private val KEY_LAST_LAT = doublePreferencesKey("lastLat")
        private val KEY_LAST_LNG = doublePreferencesKey("lastLng")
        private val KEY_LAST_UPLOAD_TIME = longPreferencesKey("lastUploadTime")
        private val KEY_LAST_UPLOAD_RESULT = stringPreferencesKey("lastUploadResult")
    }
}
