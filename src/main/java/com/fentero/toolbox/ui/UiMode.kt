/*
 * Pairs each colour mode with the Chinese label and description text it carries for display.
 */
package com.fentero.toolbox.ui

/**
 * The UI colour mode: the fixed 柔光玻璃 glass palette (the default) or
 * Material You colours taken from the wallpaper.
 */
enum class UiMode(val label: String, val description: String) {
  GLASS("柔光玻璃", "蓝紫渐变玻璃，默认"),
  MONET("莫奈取色", "跟随壁纸提取 Material You 颜色")
}
