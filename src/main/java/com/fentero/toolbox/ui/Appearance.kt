package com.fentero.toolbox.ui

// ============ 外观 / 主题 ============
enum class Appearance(val label: String) { DAY("日间"), NIGHT("夜间") }
