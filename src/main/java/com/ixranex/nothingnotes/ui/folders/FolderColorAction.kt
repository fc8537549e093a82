/*
 * Color callback: each chosen Int goes to setColor along with the fixed folder.
 */
package com.ixranex.nothingnotes.ui.folders

import com.ixranex.nothingnotes.data.Folder

private class FolderColorAction(
    private val vm: FoldersViewModel,
    private val folder: Folder,
) : (Int) -> Unit {
    override fun invoke(c: Int) {
        vm.setColor(folder, c)
    }
}
