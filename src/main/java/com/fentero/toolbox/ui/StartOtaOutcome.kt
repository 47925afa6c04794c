/*
 * Applies an OTA package through OtaRepo, posting progress, stage and log lines to the view model
 * via its handler.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.OtaRepo
import com.fentero.toolbox.core.ShellOutcome

internal suspend fun startOtaOutcome(pkg: OtaRepo.OtaPackageInfo, updater: String, model: MainViewModel): ShellOutcome =
    OtaRepo.apply(
        pkg,
        updater,
        { progress, stage ->
            model.handler.post {
                model.otaProgress = progress
                if (stage.isNotBlank()) model.otaStage = stage
            }
        },
        { line ->
            model.handler.post {
                // Keeps at most 240 log lines by dropping the oldest first.
                if (model.otaLog.size >= 240) model.otaLog.removeAt(0)
                model.otaLog.add(line)
            }
        }
    )
