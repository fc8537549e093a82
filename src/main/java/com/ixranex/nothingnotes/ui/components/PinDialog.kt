/*
 * Shows a four-digit PIN keypad inside an AlertDialog that can set, verify or change a PIN. Key
 * presses from Keypad add to or trim whichever string activePin currently selects, and PinDots
 * shows that string's length. A LaunchedEffect keyed on activePin acts each time it reaches four
 * digits: it calls the suspend verify lambda or advances stage, and reports through onVerified or
 * onSet. Stage, pin, confirm and current survive configuration changes, but error does not. The
 * dialog does not remove itself on success; its caller must do that.
 */
package com.ixranex.nothingnotes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixranex.nothingnotes.ui.components.PinDialog.Mode

/**
 * Holds Mode so it can be imported as PinDialog.Mode next to the composable of the same name.
 */
object PinDialog {
    enum class Mode { SET, VERIFY, CHANGE }
}

/**
 * [mode]:
 * - SET: enter + confirm new PIN, then [onSet]
 * - VERIFY: enter PIN, then [verify]; invoke [onVerified] on success
 * - CHANGE: enter current (verify), then new + confirm (onSet)
 */
@Composable
fun PinDialog(
    mode: Mode,
    verify: suspend (String) -> Boolean,
    onSet: ((String) -> Unit)? = null,
    onVerified: (() -> Unit)? = null,
    onDismiss: () -> Unit,
) {
    var pin by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    var current by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // CHANGE begins at stage 0 to check the current PIN; SET and VERIFY begin at 1, and VERIFY
    // never leaves it.
    var stage by rememberSaveable { mutableStateOf(if (mode == Mode.CHANGE) 0 else 1) }

    // Phase / title per mode + stage
    // stage 0 = enter current (CHANGE only)
    // stage 1 = enter new PIN
    // stage 2 = confirm new PIN
    val title = when (mode) {
        Mode.VERIFY -> "ENTER PIN"
        Mode.SET -> if (stage == 1) "SET PIN" else "CONFIRM PIN"
        Mode.CHANGE -> when (stage) {
            0 -> "CURRENT PIN"
            1 -> "NEW PIN"
            else -> "CONFIRM PIN"
        }
    }

    // Picks the string the keypad edits and the dots display; the mode checks come first because
    // stage alone cannot tell VERIFY from SET or CHANGE at stage 1.
    val activePin = when {
        mode == Mode.VERIFY -> pin
        mode == Mode.CHANGE && stage == 0 -> current
        stage == 1 -> pin
        else -> confirm
    }

    // Keyed on the string rather than its length, so moving to a new stage with an empty buffer
    // restarts the effect, which then does nothing until four new digits arrive.
    LaunchedEffect(activePin) {
        if (activePin.length == 4) {
            when {
                mode == Mode.VERIFY -> {
                    if (verify(activePin)) onVerified?.invoke()
                    else { error = "Wrong PIN"; pin = "" }
                }
                mode == Mode.CHANGE && stage == 0 -> {
                    // Only the stage moves on here; current keeps its digits, and activePin
                    // switches to the still empty pin.
                    if (verify(activePin)) { stage = 1; error = null }
                    else { error = "Wrong current PIN"; current = "" }
                }
                stage == 1 -> { stage = 2; error = null }
                stage == 2 -> {
                    // Example: in SET, 1234 then 1243 fails the match, clears both buffers and
                    // returns to stage 1, so the whole PIN must be entered again.
                    if (pin == confirm) { onSet?.invoke(pin) }
                    else { error = "PINs don't match"; confirm = ""; pin = ""; stage = 1 }
                }
            }
        }
    }

    // The only button, CLOSE, calls onDismiss, the same as tapping outside or pressing back.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { androidx.compose.material3.Text("CLOSE") } },
        title = {
            androidx.compose.material3.Text(
                title,
                style = MaterialTheme.typography.titleLarge,
            )
        },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(4.dp))
                PinDots(activePin.length)
                Spacer(Modifier.height(12.dp))
                if (error != null) {
                    androidx.compose.material3.Text(
                        error!!,
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Spacer(Modifier.height(8.dp))
                }
                // Any key press clears the message, so an error shows only until the next key.
                Keypad { digit ->
                    error = null
                    when {
                        mode == Mode.VERIFY -> {
                            // A null digit means DEL; dropLast on an empty string leaves it empty,
                            // and the length check stops input at four digits.
                            if (digit == null) pin = pin.dropLast(1) else if (pin.length < 4) pin += digit
                        }
                        mode == Mode.CHANGE && stage == 0 -> {
                            if (digit == null) current = current.dropLast(1) else if (current.length < 4) current += digit
                        }
                        stage == 1 -> {
                            if (digit == null) pin = pin.dropLast(1) else if (pin.length < 4) pin += digit
                        }
                        stage == 2 -> {
                            if (digit == null) confirm = confirm.dropLast(1) else if (confirm.length < 4) confirm += digit
                        }
                    }
                }
            }
        },
        shape = RoundedCornerShape(20.dp),
        containerColor = MaterialTheme.colorScheme.surface,
    )
}

/**
 * Draws four circles and fills the first filled of them in the secondary colour; values over four
 * fill all of them and negative values fill none.
 */
@Composable
private fun PinDots(filled: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        repeat(4) { i ->
            Box(
                Modifier
                    .size(14.dp)
                    .background(
                        if (i < filled) MaterialTheme.colorScheme.secondary
                        else MaterialTheme.colorScheme.outline,
                        CircleShape,
                    ),
            )
        }
    }
}

@Composable
private fun Keypad(onPress: (String?) -> Unit) {
    // The empty label leaves a gap left of 0, so 0 sits under 8 and DEL under 9.
    val keys = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9"),
        listOf("", "0", "DEL"),
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        keys.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                row.forEach { key ->
                    KeyButton(label = key) {
                        if (key != "") {
                            // DEL is passed on as null, which the dialog's handler treats as a
                            // backspace.
                            if (key == "DEL") onPress(null) else onPress(key)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun KeyButton(label: String, onClick: () -> Unit) {
    // An empty label yields a blank square the size of a key instead of a clickable surface, so
    // the gap keeps the row as wide as a full row of keys.
    if (label.isEmpty()) {
        Spacer(Modifier.size(64.dp))
        return
    }
    Surface(
        modifier = Modifier
            .size(64.dp)
            .clickable(onClick = onClick),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surface,
        border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            androidx.compose.material3.Text(
                label,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleLarge,
            )
        }
    }
}
