package com.fentero.toolbox.core

/** Magisk/KernelSU 模块条目，来自 /data/adb/modules/<dir>。 */
data class ModuleInfo(
    val dir: String,
    val id: String,
    val name: String,
    val version: String,
    val author: String,
    val disabled: Boolean,
    val removePending: Boolean,
    val updatePending: Boolean,
)
