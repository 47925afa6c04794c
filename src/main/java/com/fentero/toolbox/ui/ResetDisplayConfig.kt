/*
 * Resets the display through ToolsRepo and returns the resulting ShellOutcome.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ShellOutcome
import com.fentero.toolbox.core.ToolsRepo

internal suspend fun resetDisplayConfig(): ShellOutcome = ToolsRepo.resetDisplay()
