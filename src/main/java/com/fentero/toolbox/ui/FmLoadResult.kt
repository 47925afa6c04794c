/*
 * Lists a directory for the file manager and honours the model's hidden-file setting.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.FileManagerRepo

suspend fun fmLoadResult(path: String, model: MainViewModel): FileManagerRepo.ListResult =
    try {
        FileManagerRepo.list(path, model.fmShowHidden)
    } catch (error: Throwable) {
        FileManagerRepo.ListResult(
            error = error.message ?: "读取失败"
        )
    }
