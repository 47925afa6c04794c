/*
 * Deletes the given file on the IO dispatcher, off the caller's thread.
 */
package com.fentero.toolbox.ui

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun clearSuperFile(f: File) { withContext(Dispatchers.IO) { f.delete() } }
