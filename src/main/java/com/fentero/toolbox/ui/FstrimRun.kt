/*
 * Runs fstrim through ToolsRepo and, unlike the other steps, takes no coroutine scope.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ShellOutcome
import com.fentero.toolbox.core.ToolsRepo

internal class FstrimRun : suspend () -> ShellOutcome {
    override suspend fun invoke() = ToolsRepo.fstrim()
}
