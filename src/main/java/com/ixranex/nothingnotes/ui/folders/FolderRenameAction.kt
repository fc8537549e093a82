/*
 * No-argument callback that marks this folder as the rename target by writing it into the shared
 * state.
 */
package com.ixranex.nothingnotes.ui.folders

import androidx.compose.runtime.MutableState

import com.ixranex.nothingnotes.data.Folder

private class FolderRenameAction(
    private val folder: Folder,
    private val renameTarget: MutableState<Folder?>,
) : () -> Unit {
    override fun invoke() {
        renameTarget.value = folder
    }
}
