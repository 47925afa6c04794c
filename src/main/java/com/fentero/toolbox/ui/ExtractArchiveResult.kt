/*
 * Extracts an archive into outDir through ArchiveRepo and posts each progress report through
 * handler. A blank stage string leaves archiveStage unchanged.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ArchiveRepo

import java.io.File

internal suspend fun MainViewModel.extractArchiveResult(file: File, outDir: File): ArchiveRepo.Outcome =
    ArchiveRepo.extract(file, outDir) { p, s ->
        handler.post {
            archiveProgress = p
            if (s.isNotBlank()) {
                archiveStage = s
            }
        }
    }
