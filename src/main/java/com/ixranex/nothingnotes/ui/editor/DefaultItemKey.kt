/*
 * Supplies a function object that maps every input, including null, to null.
 */
package com.ixranex.nothingnotes.ui.editor

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(obj: Any?): Any? = null
}
