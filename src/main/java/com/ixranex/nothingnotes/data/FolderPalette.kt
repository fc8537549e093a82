package com.ixranex.nothingnotes.data

/**
 * The tints a folder can be given.
 */
val FolderPalette = listOf(
    0xFFE61F26.toInt(),
    0xFFFF8C42.toInt(),
    0xFFF5C518.toInt(),
    0xFF6BCB77.toInt(),
    0xFF4D96FF.toInt(),
    0xFF8E6CEF.toInt(),
    0xFFE57DCF.toInt(),
    0xFF6E7480.toInt(),
)
