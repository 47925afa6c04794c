/*
 * Runs the script at the cache file's absolute path through ToolsRepo, returning its outcome.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ShellOutcome
import com.fentero.toolbox.core.ToolsRepo
import java.io.File

internal suspend fun runScriptShell(cache: File): ShellOutcome = ToolsRepo.runScript(cache.absolutePath)
