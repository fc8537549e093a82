/*
 * Holds one day's label together with its total and done counts.
 */
package com.ixranex.nothingnotes.widget

data class DayStat(val label: String, val total: Int, val done: Int)
