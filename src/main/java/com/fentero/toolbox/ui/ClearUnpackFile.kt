/*
 * Deletes one file on the IO dispatcher and reports nothing about success.
 */
package com.fentero.toolbox.ui

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun clearUnpackFile(file: File) { withContext(Dispatchers.IO) { file.delete() } }
