/*
 * Pairs a start and end position with the text that replaces them.
 */
package com.ixranex.nothingnotes.ui.editor

data class SmartReplacement(val start: Int, val end: Int, val text: String)
