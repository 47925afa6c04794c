package com.fentero.toolbox.ui

import androidx.compose.ui.graphics.Color

/**
 * The theme-derived colours the rest of the app reads.
 */
internal data class ThemePalette(
  val bg: Color,
  val bgWarm: Color,
  val cardTop: Color,
  val cardBottom: Color,
  val surfaceHigh: Color,
  val border: Color,
  val borderSoft: Color,
  val text: Color,
  val muted: Color,
  val faint: Color,
  val onAccent: Color,
  val primary: Color,
  val primaryDeep: Color,
  val cyan: Color,
  val violet: Color,
  val pink: Color,
  val peach: Color,
  val green: Color,
  val amber: Color,
  val red: Color,
  val shadow: Color,
  val inkSoft: Color,
  val blob1: Color,
  val blob2: Color,
  val blob3: Color,
  val blob4: Color,
  val glassBorder: Color,
  val gloss: Color,
  // Control surface colours (control fill and border, track, input fill, scrim).
  val controlBg: Color,
  val controlBorder: Color,
  val track: Color,
  val inputBg: Color,
  val scrim: Color,
  // Bar gradient, top to bottom.
  val barTop: Color,
  val barBottom: Color,
)
