/*
 * Pastes the given paths into the file manager's current directory, moving them for a cut and
 * copying them otherwise.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.FileManagerRepo
import com.fentero.toolbox.core.ShellOutcome
import kotlinx.coroutines.CoroutineScope

internal class FmPasteRun(private val cut: Boolean, private val paths: List<String>, private val model: MainViewModel) : suspend (CoroutineScope) -> ShellOutcome {
    /**
     * The target is read from model.fmPath when invoked, not when constructed.
     */
    override suspend fun invoke(scope: CoroutineScope) = if (cut) FileManagerRepo.move(paths, model.fmPath) else FileManagerRepo.copy(paths, model.fmPath)
}
