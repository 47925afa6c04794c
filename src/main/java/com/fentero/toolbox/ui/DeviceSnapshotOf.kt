/*
 * Builds a DeviceSnapshot from the application context and a RootInfo that is already detected.
 */
package com.fentero.toolbox.ui

import android.app.Application

import com.fentero.toolbox.core.DeviceRepo
import com.fentero.toolbox.core.DeviceSnapshot
import com.fentero.toolbox.core.RootInfo

/**
 * Nothing here detects root, so the caller must supply the info first.
 */
internal suspend fun deviceSnapshotOf(model: MainViewModel, info: RootInfo): DeviceSnapshot {
    return DeviceRepo.snapshot(model.getApplication<Application>(), info)
}
