/*
 * Suspending step that reads a file item's contents as text through FileManagerRepo and ignores
 * the coroutine scope.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.FileManagerRepo
import kotlinx.coroutines.CoroutineScope

/** Reads the tapped file as text. */
internal class FmOpenTextRead(private val item: FileManagerRepo.FileItem) : suspend (CoroutineScope) -> FileManagerRepo.TextResult {
    override suspend fun invoke(scope: CoroutineScope) = FileManagerRepo.readText(item.path)
}
