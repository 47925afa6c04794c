/*
 * Builds a nullable DeviceSnapshot for a given RootInfo, such as the one InitInfoDetect returns,
 * using the view model's application context.
 */
package com.fentero.toolbox.ui

import android.app.Application
import com.fentero.toolbox.core.DeviceRepo
import com.fentero.toolbox.core.DeviceSnapshot
import com.fentero.toolbox.core.RootInfo
import kotlinx.coroutines.CoroutineScope

/** Takes a device snapshot for the detected root info. */
internal class InitSnapshot(private val model: MainViewModel, private val info: RootInfo) : suspend (CoroutineScope) -> DeviceSnapshot? {
    /**
     * A null snapshot is passed through unchanged to the caller.
     */
    override suspend fun invoke(scope: CoroutineScope) = DeviceRepo.snapshot(model.getApplication<Application>(), info)
}
