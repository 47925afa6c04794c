/*
 * Removes a module through ModuleRepo and hands the ShellOutcome back for the caller to check.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ModuleInfo
import com.fentero.toolbox.core.ModuleRepo
import com.fentero.toolbox.core.ShellOutcome

internal suspend fun removeModuleOutcome(module: ModuleInfo): ShellOutcome {
    return ModuleRepo.remove(module)
}
