package com.fentero.toolbox.ui

import java.io.File

/** Hands the copied OTA file to [stageOtaPackage]. */
internal suspend fun MainViewModel.stageOta(dest: File) = stageOtaPackage(dest)
