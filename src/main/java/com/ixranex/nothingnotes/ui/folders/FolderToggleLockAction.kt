/*
 * No-argument callback asking the view model to flip this folder's lock via toggleLock.
 */
package com.ixranex.nothingnotes.ui.folders

import com.ixranex.nothingnotes.data.Folder

private class FolderToggleLockAction(
    private val vm: FoldersViewModel,
    private val folder: Folder,
) : () -> Unit {
    override fun invoke() {
        vm.toggleLock(folder)
    }
}
