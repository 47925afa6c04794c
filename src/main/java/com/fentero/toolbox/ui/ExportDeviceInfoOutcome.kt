/*
 * Exports the supplied device information text through ToolsRepo under the fixed name device_info.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ShellOutcome
import com.fentero.toolbox.core.ToolsRepo

internal suspend fun exportDeviceInfoOutcome(content: String): ShellOutcome =
    ToolsRepo.exportText("device_info", content)
