/*
 * Hands the ADB-over-Wi-Fi on or off switch to ToolsRepo.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ShellOutcome
import com.fentero.toolbox.core.ToolsRepo

internal suspend fun setAdbWifi(enable: Boolean): ShellOutcome = ToolsRepo.adbWifi(enable)
