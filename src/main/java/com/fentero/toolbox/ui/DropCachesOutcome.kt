/*
 * Runs ToolsRepo's cache-dropping command and returns its ShellOutcome unchanged.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ShellOutcome
import com.fentero.toolbox.core.ToolsRepo

internal suspend fun dropCachesOutcome(): ShellOutcome = ToolsRepo.dropCaches()
