/*
 * Deletes the backing file of each given PackImage on the IO dispatcher.
 */
package com.fentero.toolbox.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun clearPackFiles(old: List<PackImage>) {
    withContext(Dispatchers.IO) { for (o in old) o.file.delete() }
}
