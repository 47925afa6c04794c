/*
 * Formats root status: when root is not granted, type and version are ignored, and a blank version
 * shows the type alone.
 */
package com.fentero.toolbox.core

data class RootInfo(val granted: Boolean, val type: String, val version: String) {
    val label: String get() = when {
        !granted -> "未授权"
        version.isNotBlank() -> "$type $version"
        else -> type
    }
}
