/*
 * Extracts a cached archive into outDir and mirrors progress onto the model's current operation.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ArchiveRepo
import java.io.File

/**
 * Progress updates are posted through the handler, and they are dropped when op is null.
 */
suspend fun fmExtractSelectedResult(
    cached: File,
    outDir: File,
    model: MainViewModel,
): ArchiveRepo.Outcome =
    ArchiveRepo.extract(cached, outDir) { frac, lbl ->
        model.handler.post { model.op = model.op?.copy(detail = lbl, progress = frac) }
    }
