/*
 * Deletes a flashable image's file on the IO dispatcher.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.FlashableRepo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeFlashImage(item: FlashableRepo.ImageItem) = withContext(Dispatchers.IO) {
    item.file.delete()
    // The Boolean from delete is dropped, and Unit makes the function return Unit instead.
    Unit
}
