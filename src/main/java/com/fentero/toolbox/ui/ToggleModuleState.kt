/*
 * Passes a module enable or disable request to ModuleRepo and returns its shell outcome unchanged.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ModuleInfo
import com.fentero.toolbox.core.ModuleRepo
import com.fentero.toolbox.core.ShellOutcome

internal suspend fun toggleModuleState(info: ModuleInfo, enabled: Boolean): ShellOutcome =
    ModuleRepo.setEnabled(info, enabled)
