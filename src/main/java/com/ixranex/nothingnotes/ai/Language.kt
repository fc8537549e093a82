/*
 * Holds a language code and its display label; equality compares both.
 */
package com.ixranex.nothingnotes.ai

data class Language(val code: String, val label: String)
