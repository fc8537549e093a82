/*
 * No-argument callback that marks this folder as the delete target by writing it into the shared
 * state.
 */
package com.ixranex.nothingnotes.ui.folders

import androidx.compose.runtime.MutableState

import com.ixranex.nothingnotes.data.Folder

private class FolderDeleteAction(
    private val folder: Folder,
    private val deleteTarget: MutableState<Folder?>,
) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = folder
    }
}
