package com.fentero.toolbox.core

/** 一次 Root 操作的结果：message 为提示或输出摘要，path 为生成的文件。 */
data class ShellOutcome(val ok: Boolean, val message: String = "", val path: String? = null)
