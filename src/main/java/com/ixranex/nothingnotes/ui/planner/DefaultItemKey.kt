/*
 * A key function that returns null for every item it gets.
 */
package com.ixranex.nothingnotes.ui.planner

internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
