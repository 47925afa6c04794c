/*
 * Splits a super image into outDir for the superSelected entries and posts progress through
 * handler. Any exception becomes a failed ExtractResult.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.SuperImage

import java.io.File

internal fun MainViewModel.extractSuperResult(file: File, outDir: File): SuperImage.ExtractResult =
    runCatching {
        SuperImage.extract(file, outDir, superSelected) { p, s ->
            handler.post {
                superProgress = p
                if (s.isNotBlank()) {
                    superStage = s
                }
            }
        }
    }.getOrElse {
        SuperImage.ExtractResult(
            ok = false,
            message = it.message ?: "拆包失败",
        )
    }
