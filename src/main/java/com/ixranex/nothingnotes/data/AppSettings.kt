/*
 * Keeps app preferences in one Preferences DataStore and exposes each as a Flow that maps a
 * missing key to a default. Every read flow is derived from context.dataStore.data, so collectors
 * see the latest value after any edit. Writes go through suspend setters that each run one edit
 * transaction. The PIN itself is not stored: setPin saves a SHA-256 hex hash plus a set flag, and
 * verifyPin rehashes the candidate and compares.
 */
package com.ixranex.nothingnotes.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.security.MessageDigest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The preferencesDataStore delegate yields one DataStore per process for the "settings" file,
 * which every AppSettings instance shares.
 */
val Context.dataStore by preferencesDataStore(name = "settings")

/** App-wide preferences, including theme, the Private-folder PIN, and the global
 *  "hide Private-folder notes in All Notes" toggle. */
class AppSettings(private val context: Context) {

    private val KEY_THEME = stringPreferencesKey("theme_mode")
    private val KEY_PIN_HASH = stringPreferencesKey("private_pin_hash")
    private val KEY_PIN_SET = booleanPreferencesKey("private_pin_set")
    private val KEY_HIDE_PRIVATE = booleanPreferencesKey("hide_private_in_all")

    private val KEY_REDUCE_MOTION = booleanPreferencesKey("reduce_motion")
    private val KEY_HAPTICS = booleanPreferencesKey("haptics_enabled")
    private val KEY_TEXT_SCALE = floatPreferencesKey("text_scale")
    private val KEY_BIOMETRIC = booleanPreferencesKey("biometric_unlock")
    private val KEY_VAULT = stringPreferencesKey("vault_tree_uri")
    // There is one key per Gesture, named from the enum constant's name, so renaming a constant
    // loses its saved action.
    private fun gestureKey(gesture: Gesture) = stringPreferencesKey("gesture_${gesture.name}")

    // Any stored value other than LIGHT or DARK, or no value, maps to SYSTEM; setTheme writes
    // mode.name, so those two values round-trip.
    val themeMode = context.dataStore.data.map { prefs ->
        when (prefs[KEY_THEME]) {
            "LIGHT" -> ThemeMode.LIGHT
            "DARK" -> ThemeMode.DARK
            else -> ThemeMode.SYSTEM
        }
    }

    val isPinSet = context.dataStore.data.map { it[KEY_PIN_SET] ?: false }

    /** Defaults to true: Private-folder notes are hidden in All Notes. */
    val hidePrivateInAll = context.dataStore.data.map { it[KEY_HIDE_PRIVATE] ?: true }

    val reduceMotion = context.dataStore.data.map { it[KEY_REDUCE_MOTION] ?: false }
    val hapticsEnabled = context.dataStore.data.map { it[KEY_HAPTICS] ?: true }
    val textScale = context.dataStore.data.map { it[KEY_TEXT_SCALE] ?: 1.0f }
    val biometricUnlock = context.dataStore.data.map { it[KEY_BIOMETRIC] ?: true }
    val vaultUri = context.dataStore.data.map { it[KEY_VAULT] ?: "" }

    // If the key is missing or fromName yields null for the stored name, the gesture's own default
    // is returned.
    fun gestureAction(gesture: Gesture) =
        context.dataStore.data.map { prefs -> prefs[gestureKey(gesture)]?.let { GestureAction.fromName(it) } ?: gesture.default }

    suspend fun setVaultUri(uri: String) {
        context.dataStore.edit { it[KEY_VAULT] = uri }
    }

    suspend fun setGestureAction(gesture: Gesture, action: GestureAction) {
        context.dataStore.edit { it[gestureKey(gesture)] = action.name }
    }

    suspend fun setTextScale(value: Float) {
        // The value is clamped on write, so 2.0 is saved as 1.6 and 0.5 as 0.85; textScale returns
        // the stored value as is.
        context.dataStore.edit { it[KEY_TEXT_SCALE] = value.coerceIn(0.85f, 1.6f) }
    }

    suspend fun setBiometricUnlock(value: Boolean) {
        context.dataStore.edit { it[KEY_BIOMETRIC] = value }
    }

    suspend fun setReduceMotion(value: Boolean) {
        context.dataStore.edit { it[KEY_REDUCE_MOTION] = value }
    }

    suspend fun setHapticsEnabled(value: Boolean) {
        context.dataStore.edit { it[KEY_HAPTICS] = value }
    }

    suspend fun setTheme(mode: ThemeMode) {
        context.dataStore.edit { it[KEY_THEME] = mode.name }
    }

    // The hash and the flag are written in one edit transaction, so isPinSet and the stored hash
    // change together.
    suspend fun setPin(pin: String) {
        context.dataStore.edit {
            it[KEY_PIN_HASH] = hash(pin)
            it[KEY_PIN_SET] = true
        }
    }

    suspend fun verifyPin(pin: String): Boolean {
        val prefs = context.dataStore.data.first()
        // With no hash stored the left side is null, so verification returns false for any input.
        return prefs[KEY_PIN_HASH] == hash(pin)
    }

    suspend fun clearPin() {
        context.dataStore.edit {
            it.remove(KEY_PIN_HASH)
            it[KEY_PIN_SET] = false
        }
    }

    suspend fun setHidePrivateInAll(hide: Boolean) {
        context.dataStore.edit { it[KEY_HIDE_PRIVATE] = hide }
    }

    private fun hash(pin: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(pin.toByteArray())
        // Each digest byte becomes two lowercase hex digits, giving a 64-character string.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
