package com.fentero.toolbox.ui.screens

/** 等待用户确认的操作及其对话框文案。 */
internal data class PendingConfirm(
    val title: String,
    val message: String,
    val label: String,
    val danger: Boolean = false,
    val action: () -> Unit,
)
