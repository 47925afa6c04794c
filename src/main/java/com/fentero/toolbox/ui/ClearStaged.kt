/*
 * Runs the root-shell OTA package deletion on the IO dispatcher, suspending until it returns.
 */
package com.fentero.toolbox.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 线程删除指定 OTA 包。 */
internal suspend fun clearStaged(oldPath: String) {
    withContext(Dispatchers.IO) { removeOtaPackage(oldPath) }
}
