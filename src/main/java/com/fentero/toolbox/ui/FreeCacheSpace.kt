/*
 * Measures free space where the app's cache lives, reading it through StatFs.
 */
package com.fentero.toolbox.ui

import android.app.Application
import android.os.StatFs

/** Available bytes on the volume holding the app's cache dir. 0L on any error. */
internal suspend fun MainViewModel.freeCacheSpace(): Long = try {
    // Counts only bytes that apps may use.
    StatFs(getApplication<Application>().cacheDir.path).availableBytes
} catch (e: Throwable) { 0L }
