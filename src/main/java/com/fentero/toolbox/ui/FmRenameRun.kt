/*
 * Renames a path through FileManagerRepo.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.FileManagerRepo
import com.fentero.toolbox.core.ShellOutcome
import kotlinx.coroutines.CoroutineScope

internal class FmRenameRun(private val path: String, private val newName: String) : suspend (CoroutineScope) -> ShellOutcome {
    /**
     * Trimming drops leading and trailing whitespace from the typed name, so an all-blank name
     * becomes empty.
     */
    override suspend fun invoke(scope: CoroutineScope) = FileManagerRepo.rename(path, newName.trim())
}
