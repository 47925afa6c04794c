package com.fentero.toolbox.ui

// ============ 应用管理操作 ============
enum class AppAction { FREEZE, UNFREEZE, STOP, CLEAR, UNINSTALL, EXTRACT }
