package com.ixranex.nothingnotes.ui.components

/** Which step of the picker is showing. */
private enum class Stage { PRESETS, DATE, TIME }
