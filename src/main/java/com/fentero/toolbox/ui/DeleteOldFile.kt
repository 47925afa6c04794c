package com.fentero.toolbox.ui

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.invoke

/** Delete the outgoing copy off the Main thread. */
suspend fun deleteOldFile(old: File): Boolean = Dispatchers.IO { old.delete() }
