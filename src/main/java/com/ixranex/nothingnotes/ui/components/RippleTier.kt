/*
 * Declares three ripple levels, FULL, SIMPLE and OFF, with no behaviour.
 */
package com.ixranex.nothingnotes.ui.components

enum class RippleTier { FULL, SIMPLE, OFF }
