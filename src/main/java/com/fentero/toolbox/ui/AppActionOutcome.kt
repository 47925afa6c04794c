/*
 * Maps each AppAction to the matching appRepo call for the app and returns its ShellOutcome.
 * Because the when is exhaustive, every new action needs a branch here.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.AppEntry
import com.fentero.toolbox.core.ShellOutcome

/** Runs an action on an app and returns the result. */
internal suspend fun MainViewModel.appActionOutcome(action: AppAction, app: AppEntry): ShellOutcome =
    when (action) {
        // FREEZE and UNFREEZE use the same repo call and differ only in the Boolean flag.
        AppAction.FREEZE -> appRepo.freeze(app.pkg, true)
        AppAction.UNFREEZE -> appRepo.freeze(app.pkg, false)
        AppAction.STOP -> appRepo.forceStop(app.pkg)
        AppAction.CLEAR -> appRepo.clearData(app.pkg)
        AppAction.UNINSTALL -> appRepo.uninstallForUser(app.pkg)
        // EXTRACT is the only action that gets the whole AppEntry instead of just its package.
        AppAction.EXTRACT -> appRepo.extractApk(app)
    }
