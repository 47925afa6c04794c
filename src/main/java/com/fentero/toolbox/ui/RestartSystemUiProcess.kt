/*
 * Asks ToolsRepo to restart the system UI, returning its shell outcome.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ShellOutcome
import com.fentero.toolbox.core.ToolsRepo

internal suspend fun restartSystemUiProcess(): ShellOutcome = ToolsRepo.restartSystemUi()
