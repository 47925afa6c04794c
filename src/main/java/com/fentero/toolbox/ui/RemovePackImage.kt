/*
 * Deletes a PackImage's file off the main thread and returns Unit whatever delete reports.
 */
package com.fentero.toolbox.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removePackImage(item: PackImage) = withContext(Dispatchers.IO) {
    item.file.delete()
    Unit
}
