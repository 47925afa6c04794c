/*
 * Forwards width, then height, to ToolsRepo.setDisplaySize, returning its ShellOutcome unchanged.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ShellOutcome
import com.fentero.toolbox.core.ToolsRepo

suspend fun setDisplayShell(width: Int, height: Int): ShellOutcome =
    ToolsRepo.setDisplaySize(width, height)
