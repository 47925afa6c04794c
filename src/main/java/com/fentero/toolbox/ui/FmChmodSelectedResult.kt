/*
 * Changes one path's permissions through FileManagerRepo, trimming surrounding whitespace from the
 * mode first.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.FileManagerRepo
import com.fentero.toolbox.core.ShellOutcome

suspend fun fmChmodSelectedResult(path: String, mode: String): ShellOutcome =
    FileManagerRepo.chmod(path, mode.trim())
