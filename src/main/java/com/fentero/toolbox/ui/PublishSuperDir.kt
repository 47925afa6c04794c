/*
 * Publishes a super image extraction directory to Paths.BASE/workshop/super_ followed by the
 * stamp.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.Paths

import java.io.File

internal suspend fun MainViewModel.publishSuperDir(outDir: File, stamp: String): String? =
    publishDir("${Paths.BASE}/workshop/super_$stamp", outDir)
