package com.ixranex.nothingnotes.ui.editor

import com.mohamedrejeb.richeditor.model.RichTextState
import com.ixranex.nothingnotes.data.SubList

// Recreates the list and writes the original HTML back into the editor.
internal suspend fun restoreListHtml(
    vm: EditorViewModel,
    current: SubList,
    richState: RichTextState,
    before: String,
) {
    vm.recreateList(current)
    richState.setHtml(before)
    // Editor and view model both get the restored HTML so they agree.
    vm.onContent(before)
}
