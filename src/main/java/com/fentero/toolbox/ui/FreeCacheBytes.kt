package com.fentero.toolbox.ui

import android.app.Application
import android.os.StatFs

/** Free bytes in the app cache directory, or 0 if they can't be read. */
suspend fun MainViewModel.freeCacheBytes(): Long =
    runCatching { StatFs(getApplication<Application>().cacheDir.path).availableBytes }.getOrDefault(0L)
