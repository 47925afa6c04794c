/*
 * Creates a folder with the trimmed name inside the model's current file-manager directory.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.FileManagerRepo
import com.fentero.toolbox.core.ShellOutcome

suspend fun fmNewFolderResult(model: MainViewModel, name: String): ShellOutcome =
    FileManagerRepo.mkdir(model.fmPath, name.trim())
