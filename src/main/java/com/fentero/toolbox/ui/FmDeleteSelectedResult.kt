/*
 * Deletes every given path in a single FileManagerRepo call and returns that call's outcome.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.FileManagerRepo
import com.fentero.toolbox.core.ShellOutcome

suspend fun fmDeleteSelectedResult(paths: List<String>): ShellOutcome =
    FileManagerRepo.delete(paths)
