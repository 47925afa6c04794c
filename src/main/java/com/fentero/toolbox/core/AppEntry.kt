package com.fentero.toolbox.core

/** 一个应用条目。 */
data class AppEntry(
    val pkg: String,
    val label: String,
    val system: Boolean,
    val enabled: Boolean,
    val versionName: String,
)
