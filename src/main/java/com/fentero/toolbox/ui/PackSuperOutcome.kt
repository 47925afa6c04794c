/*
 * Packs the model's selected images into a super image using its flags, and streams each log line
 * back to the model through its handler.
 */
package com.fentero.toolbox.ui

import android.app.Application

import com.fentero.toolbox.core.SuperPackRepo

suspend fun packSuperOutcome(model: MainViewModel, workDir: String, group: String): SuperPackRepo.Outcome {
    return SuperPackRepo.pack(
        model.getApplication<Application>(),
        model.packImages.map { it.name to it.file },
        workDir,
        SuperPackRepo.Options(
            group,
            when {
                // Vab outranks ab: with both set the value is 3, ab alone gives 2, neither gives
                // 1.
                model.packVab -> 3
                model.packAb -> 2
                else -> 1
            },
            model.packVab,
            model.packAb,
            model.packSparse
        )
    ) { line ->
        // 日志最多保留 200 行；含 resize 的行同时更新阶段显示
        model.handler.post {
            // Inside the posted block, so log and stage updates run on the handler's thread.
            if (model.packLog.size >= 200) model.packLog.removeAt(0)
            model.packLog.add(line)
            if (line.contains("resize", ignoreCase = true)) {
                // For example, a 120-character line shows only its last 90 characters.
                model.packStage = line.takeLast(90)
            }
        }
    }
}
