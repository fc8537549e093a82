/*
 * Holds the app's settings screen state and turns user actions into writes to the shared settings
 * store held by NotesApp. Stored preferences are exposed as StateFlows that start with fixed
 * defaults until the store emits. Vault sync and backup import/export run in viewModelScope. Each
 * sets its own busy flag, then publishes a one-line result message that stays until the matching
 * clear function sets it back to null. Enabling biometric unlock goes through the system prompt
 * first, and the setting is stored only after it succeeds.
 */
package com.ixranex.nothingnotes.ui.settings

import android.app.Application
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixranex.nothingnotes.NotesApp
import com.ixranex.nothingnotes.data.Backup
import com.ixranex.nothingnotes.data.Gesture
import com.ixranex.nothingnotes.data.GestureAction
import com.ixranex.nothingnotes.data.ThemeMode
import com.ixranex.nothingnotes.data.Vault
import com.ixranex.nothingnotes.util.BiometricUnlock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast requires the Application to be NotesApp; any other Application class throws
     * ClassCastException when the view model is created.
     */
    private val settings = (app as NotesApp).settings

    /**
     * WhileSubscribed(5_000) keeps each upstream collection alive for five seconds after the last
     * collector leaves, so short gaps such as a rotation do not restart it; the third argument is
     * what collectors see before the first stored value arrives.
     */
    val themeMode = settings.themeMode.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ThemeMode.SYSTEM)
    val pinSet = settings.isPinSet.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    val reduceMotion = settings.reduceMotion.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    val hapticsEnabled = settings.hapticsEnabled.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    val textScale = settings.textScale.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 1f)
    val biometricUnlock = settings.biometricUnlock.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)

    /**
     * One flow is built per Gesture entry, each tagged with its gesture, and combine emits a map
     * only after every one of them has emitted at least once; until then the map of each gesture's
     * default is shown.
     */
    val gestureActions = combine(
        Gesture.entries.map { gesture -> settings.gestureAction(gesture).map { gesture to it } }
    ) { pairs -> pairs.toMap() }.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5_000), Gesture.entries.associateWith { it.default }
    )

    /**
     * An empty string stands for no vault folder chosen; syncVault treats any blank value the same
     * way.
     */
    val vaultUri = settings.vaultUri.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")
    /**
     * Null means there is no vault message to show.
     */
    private val _vaultResult = MutableStateFlow<String?>(null)
    val vaultResult: StateFlow<String?> = _vaultResult
    private val _vaultBusy = MutableStateFlow(false)
    val vaultBusy: StateFlow<Boolean> = _vaultBusy

    private val _backupResult = MutableStateFlow<String?>(null)
    val backupResult: StateFlow<String?> = _backupResult
    private val _backupBusy = MutableStateFlow(false)
    val backupBusy: StateFlow<Boolean> = _backupBusy

    fun setGesture(gesture: Gesture, action: GestureAction) {
        viewModelScope.launch { settings.setGestureAction(gesture, action) }
    }

    fun clearVaultResult() { _vaultResult.value = null }

    /**
     * The URI is stored before syncVault runs because syncVault reads the folder from settings
     * rather than taking it as an argument.
     */
    fun chooseVault(tree: Uri) {
        val app = getApplication<Application>()
        viewModelScope.launch {
            Vault.remember(app, tree)
            settings.setVaultUri(tree.toString())
            syncVault()
        }
    }

    /**
     * Only the stored URI and the message are cleared; the folder itself is left alone.
     */
    fun forgetVault() {
        viewModelScope.launch {
            settings.setVaultUri("")
            _vaultResult.value = null
        }
    }

    fun syncVault() {
        val app = getApplication<Application>()
        val db = (app as NotesApp).database
        viewModelScope.launch {
            val uri = settings.vaultUri.first()
            // With no folder chosen it returns before touching the busy flag and leaves the
            // previous message as it is.
            if (uri.isBlank()) return@launch
            _vaultBusy.value = true
            // Any exception becomes a Result carrying only an error text, so a failed sync shows a
            // message instead of ending the coroutine.
            val r = runCatching { Vault.sync(app, db, Uri.parse(uri)) }
                .getOrElse { Vault.Result(error = it.message ?: "could not read the folder") }
            _vaultResult.value = when {
                r.error != null -> "Could not read that folder: ${r.error}"
                // A sync counts as up to date only when nothing was touched and there were no
                // conflicts.
                r.touched == 0 && r.conflicts == 0 -> "Nothing new — already up to date"
                else -> {
                    // For example, added 2, updated 0 and written 1 gives "Added 2, wrote 1 back";
                    // parts with a count of zero are left out.
                    val did = buildList {
                        if (r.added > 0) add("added ${r.added}")
                        if (r.updated > 0) add("updated ${r.updated} from the folder")
                        if (r.written > 0) add("wrote ${r.written} back")
                    }.joinToString(", ").replaceFirstChar { it.uppercase() }
                    buildString {
                        append(did)
                        if (r.conflicts > 0) {
                            // The ". " separator is added only when some counts were reported, so
                            // a conflicts-only result begins directly with the number.
                            if (isNotEmpty()) append(". ")
                            append("${r.conflicts} changed in both places — your version was saved beside each file as “(from phone)”, nothing was overwritten")
                        }
                    }
                }
            }
            _vaultBusy.value = false
        }
    }

    fun clearBackupResult() { _backupResult.value = null }

    fun exportTo(target: Uri) {
        val app = getApplication<Application>()
        val db = (app as NotesApp).database
        viewModelScope.launch {
            _backupBusy.value = true
            // fold turns success into a summary of counts and failure into the exception's
            // message, so the busy flag is always cleared afterwards.
            _backupResult.value = runCatching { Backup.export(app, db, target) }
                .fold({ "Saved ${it.notes} notes, ${it.folders} folders, ${it.lists} lists" },
                    { "Could not save the backup: ${it.message}" })
            _backupBusy.value = false
        }
    }

    /** Merge a backup in. */
    fun importFrom(source: Uri) {
        val app = getApplication<Application>()
        val db = (app as NotesApp).database
        viewModelScope.launch {
            _backupBusy.value = true
            _backupResult.value = runCatching { Backup.import(app, db, source) }
                .fold({
                    // An empty import result gets its own message, so that case never shows a line
                    // of zero counts.
                    if (it.isEmpty) "Everything in that file is already here"
                    else "Added ${it.notes} notes, ${it.folders} folders, ${it.lists} lists"
                },
                    { "Could not read that file: ${it.message}" })
            _backupBusy.value = false
        }
    }

    fun setTextScale(value: Float) {
        viewModelScope.launch { settings.setTextScale(value) }
    }

    /**
     * Turning it off is stored at once. Turning it on asks the biometric prompt first and is stored
     * only when it succeeds; where the device has no biometrics (or [context] is no
     * FragmentActivity, which the prompt needs) it says so and nothing changes.
     */
    fun setBiometricUnlock(value: Boolean, context: Context) {
        if (!value) {
            viewModelScope.launch { settings.setBiometricUnlock(false) }
            return
        }
        // The safe cast yields null for a non-activity Context, and that case falls into the same
        // toast as missing biometrics.
        val activity = context as? FragmentActivity
        if (activity == null || !BiometricUnlock.isAvailable(activity)) {
            Toast.makeText(context, "No fingerprint or screen lock is set up on this device", Toast.LENGTH_SHORT).show()
            return
        }
        BiometricUnlock.prompt(
            activity = activity,
            title = "Fingerprint unlock",
            subtitle = "Confirm to open private notes with your fingerprint",
            onSuccess = { viewModelScope.launch { settings.setBiometricUnlock(true) } },
        )
    }

    fun setTheme(mode: ThemeMode) {
        viewModelScope.launch { settings.setTheme(mode) }
    }

    fun setReduceMotion(value: Boolean) {
        viewModelScope.launch { settings.setReduceMotion(value) }
    }

    fun setHaptics(value: Boolean) {
        viewModelScope.launch { settings.setHapticsEnabled(value) }
    }

    fun setPin(pin: String) {
        viewModelScope.launch { settings.setPin(pin) }
    }

    fun clearPin() {
        viewModelScope.launch { settings.clearPin() }
    }

    /**
     * The call is a suspend function, so callers must invoke it from a coroutine.
     */
    suspend fun verifyPin(pin: String) = settings.verifyPin(pin)
}
