/*
 * Copies the content at the URI into the cache file and returns the Long that copyUri gives.
 */
package com.fentero.toolbox.ui

import android.net.Uri
import java.io.File

internal fun runScriptCopySize(model: MainViewModel, uri: Uri, cache: File): Long = model.copyUri(uri, cache)
