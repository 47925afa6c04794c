package com.fentero.toolbox.ui

import com.fentero.toolbox.core.SuperImage

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.invoke

/** Inspect a super image off the Main thread; failures come back as a failed [Result]. */
suspend fun inspectSuperImage(file: File): Result<SuperImage.Info> =
    Dispatchers.IO { runCatching { SuperImage.inspect(file) } }
