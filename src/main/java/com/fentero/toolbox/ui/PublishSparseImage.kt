/*
 * Publishes out under the workshop/sparse folder as base_suffix.img and returns the string that
 * publishFile gives back.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.Paths

import java.io.File

suspend fun publishSparseImage(model: MainViewModel, out: File, base: String, suffix: String): String? =
    publishFile(Paths.BASE + "/workshop/sparse", base + "_" + suffix + ".img", out)
