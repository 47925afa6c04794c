/*
 * Publishes an unpacked archive directory to Paths.BASE/unpacked/<base>_<stamp>. For example, base
 * boot and stamp S give unpacked/boot_S.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.Paths

import java.io.File

internal suspend fun MainViewModel.publishArchiveDir(outDir: File, base: String, stamp: String): String? =
    publishDir("${Paths.BASE}/unpacked/${base}_$stamp", outDir)
