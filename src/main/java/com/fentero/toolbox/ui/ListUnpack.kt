package com.fentero.toolbox.ui

import com.fentero.toolbox.core.UnpackRepo

import java.io.File

/** Lists the unpacked contents of [dest]. */
suspend fun listUnpack(dest: File): UnpackRepo.ListResult = UnpackRepo.list(dest)
