package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ShellOutcome
import com.fentero.toolbox.core.ToolsRepo

// 包装 ToolsRepo.reboot(target)
suspend fun rebootTarget(target: String): ShellOutcome = ToolsRepo.reboot(target)
