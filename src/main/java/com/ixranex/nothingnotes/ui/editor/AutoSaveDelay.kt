/*
 * Waits 500 milliseconds, then calls the view model's saveSilently.
 */
package com.ixranex.nothingnotes.ui.editor

import kotlinx.coroutines.delay

internal suspend fun autoSaveAfterDelay(vm: EditorViewModel) {
    delay(500)
    vm.saveSilently()
}
