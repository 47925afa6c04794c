/*
 * Passes the Uri and cache file to copyUri and returns its Long result.
 */
package com.fentero.toolbox.ui

import android.net.Uri

import java.io.File

suspend fun MainViewModel.copyUriSize(uri: Uri, cache: File): Long = copyUri(uri, cache)
