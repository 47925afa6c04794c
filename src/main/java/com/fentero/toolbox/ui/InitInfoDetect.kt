/*
 * Returns RootManager's detection result as a RootInfo and ignores the coroutine scope;
 * InitSnapshot takes such a RootInfo.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.RootInfo
import com.fentero.toolbox.core.RootManager
import kotlinx.coroutines.CoroutineScope

/** Detects the root solution on the device. */
internal class InitInfoDetect : suspend (CoroutineScope) -> RootInfo {
    override suspend fun invoke(scope: CoroutineScope) = RootManager.detect()
}
