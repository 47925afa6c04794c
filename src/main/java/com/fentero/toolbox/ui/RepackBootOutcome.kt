/*
 * Repacks a boot image from the given directory under the view model's bootImageName and streams
 * each progress line into bootLog.
 */
package com.fentero.toolbox.ui

import android.app.Application

import com.fentero.toolbox.core.BootRepo

internal suspend fun repackBootOutcome(model: MainViewModel, dir: String): BootRepo.Outcome {
    return BootRepo.repack(model.getApplication<Application>(), dir, model.bootImageName) { line ->
        // Append on the main thread, keeping at most 200 log lines
        model.handler.post {
            // The oldest line goes out before the new one comes in, so a log at 200 lines stays at
            // 200.
            if (model.bootLog.size >= 200) model.bootLog.removeAt(0)
            model.bootLog.add(line)
        }
    }
}
