/*
 * Key function that ignores its argument and always returns null.
 */
package com.ixranex.nothingnotes.ui.folders

private val FoldersItemsDefaultKey: (Any?) -> Nothing? = { null }
