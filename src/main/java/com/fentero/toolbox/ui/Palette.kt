/*
 * Holds the app-wide color tokens in a single Compose state slot, so composables that read any
 * token recompose when a palette is installed or cleared. Each install call replaces the whole
 * ThemePalette at once: installMonet derives one from a Material ColorScheme, installGlass picks
 * one of two fixed glass palettes, and clear empties the slot. Every public token getter reads
 * through current(), which falls back to GlassPalette when the slot is empty, so tokens can be
 * read before any install call.
 */
package com.fentero.toolbox.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

/** Active theme palette; falls back to the light glass palette when nothing is installed. */
object Palette {
    /**
     * Null means no palette is installed; keeping it in MutableState rather than a plain var lets
     * readers in composition observe each swap.
     */
    private val active: MutableState<ThemePalette?> = mutableStateOf(null)

    // Derives every token from a Monet color scheme, with fixed status colors.
    internal fun installMonet(scheme: ColorScheme, night: Boolean) {
        // Several tokens share one scheme role (primary and primaryDeep both use primary, cyan and
        // violet use tertiary, pink and peach use secondary), while green, amber, red and shadow
        // are fixed ARGB values that ignore the scheme. Night mostly changes alpha, e.g. barTop is
        // surface at 0.62 alpha at night versus 0.42 by day, and gloss switches between two fixed
        // colors.
        active.value = ThemePalette(
            bg = scheme.background, bgWarm = scheme.surfaceVariant,
            cardTop = scheme.surface.copy(alpha = if (night) 0.94f else 0.95f),
            cardBottom = scheme.surfaceVariant.copy(alpha = 0.88f),
            surfaceHigh = scheme.surface,
            border = scheme.outlineVariant.copy(alpha = 0.55f),
            borderSoft = scheme.outlineVariant.copy(alpha = 0.30f),
            text = scheme.onSurface, muted = scheme.onSurfaceVariant, faint = scheme.outline,
            onAccent = scheme.onPrimary, primary = scheme.primary, primaryDeep = scheme.primary,
            cyan = scheme.tertiary, violet = scheme.tertiary, pink = scheme.secondary,
            peach = scheme.secondary, green = Color(0xFF10B981), amber = Color(0xFFF59E0B),
            red = Color(0xFFEF4444), shadow = Color(0x55000000),
            inkSoft = scheme.onSurface, blob1 = scheme.primary, blob2 = scheme.secondary,
            blob3 = scheme.tertiary, blob4 = scheme.primary,
            glassBorder = scheme.outlineVariant.copy(alpha = 0.55f),
            gloss = Color(if (night) 0x0DFFFFFF else 0x66FFFFFF),
            controlBg = scheme.surface.copy(alpha = if (night) 0.55f else 0.65f),
            controlBorder = scheme.outlineVariant.copy(alpha = 0.55f),
            track = scheme.onSurface.copy(alpha = 0.10f),
            inputBg = scheme.onSurface.copy(alpha = 0.06f),
            scrim = scheme.background.copy(alpha = 0.86f),
            barTop = scheme.surface.copy(alpha = if (night) 0.62f else 0.42f),
            barBottom = scheme.surfaceVariant.copy(alpha = if (night) 0.45f else 0.22f),
        )
    }
    /**
     * Overwrites a Monet palette as well, so the most recent install call wins.
     */
    internal fun installGlass(dark: Boolean) { active.value = if (dark) GlassDarkPalette else GlassPalette }

    /**
     * After clearing, getters return GlassPalette values even in dark mode, because the fallback
     * does not consider darkness.
     */
    internal fun clear() { active.value = null }

    /**
     * Reading active.value here registers the state read for whichever composable calls a getter.
     */
    private fun current(): ThemePalette =
        active.value ?: GlassPalette

    /**
     * Each getter looks up the palette on every access, so a color copied into a local keeps the
     * old palette after a switch.
     */
    val bg: Color get() = current().bg
    val bgWarm: Color get() = current().bgWarm
    val cardTop: Color get() = current().cardTop
    val cardBottom: Color get() = current().cardBottom
    val surfaceHigh: Color get() = current().surfaceHigh
    val border: Color get() = current().border
    val borderSoft: Color get() = current().borderSoft
    val text: Color get() = current().text
    val muted: Color get() = current().muted
    val faint: Color get() = current().faint
    val onAccent: Color get() = current().onAccent
    val primary: Color get() = current().primary
    val primaryDeep: Color get() = current().primaryDeep
    val cyan: Color get() = current().cyan
    val violet: Color get() = current().violet
    val pink: Color get() = current().pink
    val peach: Color get() = current().peach
    val green: Color get() = current().green
    val amber: Color get() = current().amber
    val red: Color get() = current().red
    val shadow: Color get() = current().shadow
    val inkSoft: Color get() = current().inkSoft
    val blob1: Color get() = current().blob1
    val blob2: Color get() = current().blob2
    val blob3: Color get() = current().blob3
    val blob4: Color get() = current().blob4
    val glassBorder: Color get() = current().glassBorder
    val gloss: Color get() = current().gloss
    val controlBg: Color get() = current().controlBg
    val controlBorder: Color get() = current().controlBorder
    val track: Color get() = current().track
    val inputBg: Color get() = current().inputBg
    val scrim: Color get() = current().scrim
    val barTop: Color get() = current().barTop
    val barBottom: Color get() = current().barBottom
}
