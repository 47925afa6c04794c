package com.fentero.toolbox.ui

import android.app.Application

/** 删除前取 cacheDir 大小（字节） */
internal fun MainViewModel.cacheSizeBefore(): Long = directorySize(getApplication<Application>().cacheDir)
