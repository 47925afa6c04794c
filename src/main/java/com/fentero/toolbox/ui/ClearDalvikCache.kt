package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ShellOutcome
import com.fentero.toolbox.core.ToolsRepo

/** 清理 dalvik-cache */
internal suspend fun clearDalvikCache(): ShellOutcome = ToolsRepo.clearDalvik()
