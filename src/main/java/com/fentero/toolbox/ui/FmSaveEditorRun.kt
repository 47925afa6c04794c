/*
 * Saves the editor's text to a path through FileManagerRepo.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.FileManagerRepo
import com.fentero.toolbox.core.ShellOutcome
import kotlinx.coroutines.CoroutineScope

internal class FmSaveEditorRun(private val path: String, private val model: MainViewModel) : suspend (CoroutineScope) -> ShellOutcome {
    /**
     * model.fmEditorText is read at invoke time, so the latest edits are written.
     */
    override suspend fun invoke(scope: CoroutineScope) = FileManagerRepo.writeText(path, model.fmEditorText)
}
