/*
 * Gates the vault's notes behind an unlock step: a one-time biometric prompt, or a PIN dialog that
 * creates a PIN when none is stored and checks it otherwise. The view model streams the notes
 * state, the PIN-present flag and the biometric setting. The unlock flags are held with
 * `remember`, so they reset whenever the screen leaves composition. The body then shows one of
 * three things: a locked message, an empty message, or a two-column grid of notes.
 */
package com.ixranex.nothingnotes.ui.privatevault

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixranex.nothingnotes.ui.components.NoteCard
import com.ixranex.nothingnotes.ui.components.PinDialog
import com.ixranex.nothingnotes.util.BiometricUnlock
import com.ixranex.nothingnotes.util.parallax

@Composable
fun PrivateVaultScreen(
    onBack: () -> Unit,
    onOpenNote: (Long) -> Unit,
    vm: PrivateVaultViewModel = viewModel()
) {
    // Supplies both `notes` and `lockedFolders`; the grid below labels each note by looking up its
    // folder in the second list.
    val state by vm.state.collectAsState()
    // Null until the stored flag has been read; the PIN dialog waits for it, so a stored PIN is
    // never offered for overwriting.
    val pinSet by vm.pinSet.collectAsState(initial = null)
    // This is the single gate for the content. Either the biometric success callback or a PIN
    // dialog callback can flip it to true.
    var unlocked by remember { mutableStateOf(false) }

    val ctx = LocalContext.current
    // Starts as true until the setting loads. The effect below still waits for `pinSet == true`,
    // so this optimistic default alone never triggers a prompt.
    val biometricEnabled by vm.biometricUnlock.collectAsState(initial = true)
    // Set before any check that might bail out. Because the effect restarts when either key
    // changes, this flag keeps the prompt to at most one attempt per composition.
    var biometricTried by remember { mutableStateOf(false) }
    // Offer biometric unlock once, when a PIN exists and the setting allows it.
    LaunchedEffect(pinSet, biometricEnabled) {
        if (!unlocked && !biometricTried && pinSet == true && biometricEnabled) {
            biometricTried = true
            // If the context is not a FragmentActivity, the effect ends here with the attempt
            // already spent, and the PIN dialog remains the only way in.
            val act = ctx as? FragmentActivity ?: return@LaunchedEffect
            if (BiometricUnlock.isAvailable(act)) {
                // Only success is handled. A cancel or failure leaves `unlocked` false, and the
                // PIN dialog, which is still pending because `showPin` is true, stays usable.
                BiometricUnlock.prompt(
                    activity = act,
                    onSuccess = { unlocked = true }
                )
            }
        }
    }
    // Becomes false only through the dialog callbacks. After a biometric unlock it stays true, but
    // the dialog still hides because its condition also requires `!unlocked`.
    var showPin by remember { mutableStateOf(true) }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets.systemBars
    ) { pad ->
        Column(
            Modifier.parallax(0.15f).padding(pad).fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = null)
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    "PRIVATE VAULT",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleLarge
                )
            }
            Spacer(Modifier.height(8.dp))

            // Locked takes precedence over the notes state, so notes are never drawn before an
            // unlock.
            if (!unlocked) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        if (pinSet == true) "ENTER PIN TO UNLOCK" else "SET A PIN TO PROTECT YOUR PRIVATE NOTES",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(horizontal = 32.dp)
                    )
                }
            } else if (state.notes.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            "NO PRIVATE NOTES",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "Lock a folder to put notes here",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            } else {
                LazyVerticalStaggeredGrid(
                    columns = StaggeredGridCells.Fixed(2),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalItemSpacing = 12.dp,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Keying by id keeps card identity stable when the list changes. A note whose
                    // folder is missing from `lockedFolders` gets a null folder name.
                    items(state.notes, key = { it.id }) { n ->
                        val folder = state.lockedFolders.firstOrNull { it.id == n.folderId }
                        NoteCard(
                            note = n,
                            folderName = folder?.name,
                            onClick = { onOpenNote(n.id) },
                            onLongClick = {}
                        )
                    }
                }
            }
        }
    }

    // Waits for the PIN flag to load. Then it picks the mode, for example `pinSet == true` gives
    // VERIFY and `false` gives SET.
    if (showPin && !unlocked && pinSet != null) {
        PinDialog(
            mode = if (pinSet == true) PinDialog.Mode.VERIFY
                   else PinDialog.Mode.SET,
            verify = { vm.verifyPin(it) },
            onSet = { vm.setPin(it); unlocked = true; showPin = false },
            onVerified = { unlocked = true; showPin = false },
            onDismiss = { showPin = false; onBack() }
        )
    }
}
