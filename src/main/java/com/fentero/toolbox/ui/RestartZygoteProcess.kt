/*
 * Asks ToolsRepo to restart zygote, returning the resulting shell outcome.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ShellOutcome
import com.fentero.toolbox.core.ToolsRepo

internal suspend fun restartZygoteProcess(): ShellOutcome = ToolsRepo.restartZygote()
