/*
 * Forwards key and value to ToolsRepo.setProp, returning its ShellOutcome unchanged.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ShellOutcome
import com.fentero.toolbox.core.ToolsRepo

suspend fun setPropertyShell(key: String, value: String): ShellOutcome =
    ToolsRepo.setProp(key, value)
