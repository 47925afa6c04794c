/*
 * Runs the same RootManager detection again to get a fresh RootInfo.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.RootInfo
import com.fentero.toolbox.core.RootManager

internal suspend fun detectRootInfoAgain(): RootInfo = RootManager.detect()
