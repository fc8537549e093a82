/*
 * Holds a label, optional detail text and whether it begins checked.
 */
package com.ixranex.nothingnotes.ui.editor

data class Suggestion(
    val label: String,
    val detail: String = "",
    val startsChecked: Boolean = true
)
