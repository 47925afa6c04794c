/*
 * Converts file into out, sparse to raw when toRaw is true and raw to sparse otherwise, and
 * returns the converter's Boolean result.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.SuperImage

import java.io.File

/**
 * Both progress callbacks post to the model's handler, so sparseProgress and sparseStage are set
 * on the handler's thread.
 */
suspend fun convertSparseImage(toRaw: Boolean, file: File, out: File, model: MainViewModel): Boolean =
    if (toRaw) SuperImage.sparseToRaw(file, out) { p, stage ->
        model.handler.post { model.sparseProgress = p; model.sparseStage = stage }
    } else SuperImage.rawToSparse(file, out) { p, stage ->
        model.handler.post { model.sparseProgress = p; model.sparseStage = stage }
    }
