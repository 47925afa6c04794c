/*
 * Publishes an extracted directory under the parent path, for example parent /sdcard and base a
 * give /sdcard/a_unpack.
 */
package com.fentero.toolbox.ui

import java.io.File

suspend fun fmExtractSelectedPublic(model: MainViewModel, outDir: File, parent: String, base: String): String? =
    publishDir("$parent/${base}_unpack", outDir)
