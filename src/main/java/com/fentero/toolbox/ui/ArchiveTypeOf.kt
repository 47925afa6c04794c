/*
 * Asks ArchiveRepo for the archive type of a file, returning null whenever it does.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.ArchiveRepo
import java.io.File

internal fun archiveTypeOf(dest: File): String? = ArchiveRepo.typeOf(dest)
