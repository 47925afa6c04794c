/*
 * Holds named two-color gradient pairs, five taken from Palette and two with fixed colors.
 */
package com.fentero.toolbox.ui

import androidx.compose.ui.graphics.Color

// ============ 渐变集合 ============
object Grad {
    /**
     * These are getters, not stored vals, so every read builds a new list from Palette's current
     * values.
     */
    val primary: List<Color> get() = listOf(Palette.primary, Palette.violet)
    val sunset: List<Color> get() = listOf(Palette.peach, Palette.pink)
    val mint: List<Color> get() = listOf(Palette.green, Palette.cyan)
    val sky: List<Color> get() = listOf(Palette.primary, Palette.cyan)
    val grape: List<Color> get() = listOf(Palette.violet, Palette.pink)
    val glass: List<Color> get() = listOf(Color(0xE6FFFFFF), Color(0x8CFFFFFF))
    val scrim: List<Color> get() = listOf(Color(0xF2FFFFFF), Color(0xCCFFFFFF))
}
