/*
 * Switches SELinux to permissive or enforcing through ToolsRepo, returning its outcome.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ShellOutcome
import com.fentero.toolbox.core.ToolsRepo

internal suspend fun setSelinuxOutcome(permissive: Boolean): ShellOutcome =
    ToolsRepo.setSelinux(permissive)
