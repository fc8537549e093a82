package com.ixranex.nothingnotes.data

/** App-wide appearance preference: follow the system, or force light/dark. */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
