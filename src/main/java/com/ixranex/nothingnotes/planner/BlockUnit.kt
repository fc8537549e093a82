/*
 * Enumerates the four units a plan block can be measured in.
 */
package com.ixranex.nothingnotes.planner

enum class BlockUnit { MONTH, WEEK, DAY, PHASE }
