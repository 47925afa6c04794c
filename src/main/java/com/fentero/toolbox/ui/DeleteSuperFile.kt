package com.fentero.toolbox.ui

import java.io.File

/** Deletes the given staged file; returns whether it was removed. */
internal suspend fun deleteSuperFile(file: File): Boolean = file.delete()
