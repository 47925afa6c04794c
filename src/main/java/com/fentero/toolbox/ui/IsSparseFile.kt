package com.fentero.toolbox.ui

import com.fentero.toolbox.core.SuperImage

import java.io.File

/** Whether the copied image is in Android sparse format. */
internal suspend fun isSparseFile(dest: File): Boolean = SuperImage.isSparse(dest)
