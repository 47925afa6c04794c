/*
 * Empties both app cache directories but keeps the directories themselves.
 */
package com.fentero.toolbox.ui

import android.app.Application

/** 删除 cacheDir 与 externalCacheDir 下的全部内容。 */
internal fun MainViewModel.clearCacheFiles() {
    // Null directories are skipped, and deletion failures are ignored.
    getApplication<Application>().cacheDir?.listFiles()?.forEach { it.deleteRecursively() }
    getApplication<Application>().externalCacheDir?.listFiles()?.forEach { it.deleteRecursively() }
}
