/*
 * Quick-refreshes the device snapshot through DeviceRepo, returning null instead of throwing when
 * the refresh fails.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.DeviceRepo
import com.fentero.toolbox.core.DeviceSnapshot

internal fun quickRefreshOrNull(model: MainViewModel, snapshot: DeviceSnapshot): DeviceSnapshot? =
    runCatching { DeviceRepo.quickRefresh(model.getApplication(), snapshot) }.getOrNull()
