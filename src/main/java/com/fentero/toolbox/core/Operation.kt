package com.fentero.toolbox.core

/** 操作的进度状态。 */
data class Operation(
    val title: String,
    val detail: String = "",
    val progress: Float = -1f,
    val cancelable: Boolean = false,
)
