/*
 * Holds the route patterns registered in the NavHost, plus builders that fill their placeholders
 * so call sites don't format routes by hand.
 */
package com.ixranex.nothingnotes.ui.nav

object Routes {
    const val SPLASH = "splash"
    const val HOME = "home"
    const val EDITOR = "editor/{noteId}?folderId={folderId}"
    const val PLAN_SETUP = "plan_setup/{noteId}"
    const val PLANNER = "planner"
    const val FOLDERS = "folders"
    const val SETTINGS = "settings"
    const val GRAPH = "graph"
    const val CALENDAR = "calendar"
    const val TRASH = "trash"
    const val PRIVATE = "private"

    /**
     * A null folderId becomes -1, so editor(5) gives "editor/5?folderId=-1".
     */
    fun editor(noteId: Long = 0L, folderId: Long? = null): String =
        "editor/$noteId?folderId=${folderId ?: -1L}"

    fun planSetup(noteId: Long): String = "plan_setup/$noteId"
}
