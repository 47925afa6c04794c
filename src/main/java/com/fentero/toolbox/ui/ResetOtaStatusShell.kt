/*
 * Passes the updater to OtaRepo.resetStatus and returns its shell outcome.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.OtaRepo
import com.fentero.toolbox.core.ShellOutcome

internal suspend fun resetOtaStatusShell(updater: String): ShellOutcome = OtaRepo.resetStatus(updater)
