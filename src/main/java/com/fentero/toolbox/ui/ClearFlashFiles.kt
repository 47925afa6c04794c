/*
 * Moves flash-package deletion onto the IO dispatcher, suspending the caller until all deletions
 * finish.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.FlashableRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 线程删除给定的刷机包文件。 */
internal suspend fun clearFlashFiles(old: List<FlashableRepo.ImageItem>) {
    withContext(Dispatchers.IO) { deleteFlashItems(old) }
}
