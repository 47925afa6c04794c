package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ShellOutcome

// 兜底 block 抛出的异常，转成失败结果
internal suspend inline fun runToolBlockSafe(
    noinline block: suspend () -> ShellOutcome
): ShellOutcome = runCatching { block() }.getOrElse { ShellOutcome(false, it.message ?: "失败") }
