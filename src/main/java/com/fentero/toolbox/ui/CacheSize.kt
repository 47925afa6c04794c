package com.fentero.toolbox.ui

import android.app.Application

/** 当前 cacheDir 的大小（字节） */
internal fun MainViewModel.cacheSize(): Long = directorySize(getApplication<Application>().cacheDir)
