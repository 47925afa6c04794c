/*
 * Asks RootManager to detect the root state and returns its RootInfo unchanged.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.RootInfo
import com.fentero.toolbox.core.RootManager

private suspend fun detectRootInfo(): RootInfo = RootManager.detect()
