/*
 * Passes the dpi straight to ToolsRepo.setDensity, returning its ShellOutcome unchanged.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ShellOutcome
import com.fentero.toolbox.core.ToolsRepo

suspend fun setDensityShell(dpi: Int): ShellOutcome = ToolsRepo.setDensity(dpi)
