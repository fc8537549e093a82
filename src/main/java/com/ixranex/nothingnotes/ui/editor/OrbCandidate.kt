package com.ixranex.nothingnotes.ui.editor

/** List count, item count and marked flag of one candidate. */
data class OrbCandidate(val listCount: Int, val itemCount: Int, val marked: Boolean)
