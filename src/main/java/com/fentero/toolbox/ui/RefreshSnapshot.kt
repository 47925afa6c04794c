package com.fentero.toolbox.ui

import android.app.Application

import com.fentero.toolbox.core.DeviceRepo
import com.fentero.toolbox.core.DeviceSnapshot
import com.fentero.toolbox.core.RootInfo

// 同步刷新
fun refreshSnapshot(model: MainViewModel, rootInfo: RootInfo): DeviceSnapshot =
    DeviceRepo.snapshot(model.getApplication<Application>(), rootInfo)
