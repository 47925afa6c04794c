/*
 * Only the exact value "logcat" returns logcat output; any other kind returns dmesg output.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ToolsRepo

suspend fun MainViewModel.loadLogText(kind: String): String = if (kind == "logcat") ToolsRepo.logcat() else ToolsRepo.dmesg()
