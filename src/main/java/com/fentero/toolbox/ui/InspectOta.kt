package com.fentero.toolbox.ui

import com.fentero.toolbox.core.OtaRepo

import java.io.File

/** Runs [OtaRepo.inspect] on the copied package to find out what it contains. */
internal suspend fun MainViewModel.inspectOta(dest: File, displayName: String) =
    OtaRepo.inspect(dest, displayName)
