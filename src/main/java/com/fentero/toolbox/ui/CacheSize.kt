/*
 * Measures the app's cache directory by handing it to the view model's directorySize.
 */
package com.fentero.toolbox.ui

import android.app.Application

/** 当前 cacheDir 的大小（字节） */
internal fun MainViewModel.cacheSize(): Long = directorySize(getApplication<Application>().cacheDir)

private suspend fun cacheSize(model: MainViewModel): Long {
    return model.directorySize(model.getApplication<Application>().cacheDir)
}
