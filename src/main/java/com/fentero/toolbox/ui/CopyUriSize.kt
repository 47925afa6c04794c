/*
 * Copies the content at uri into cache through copyUri and returns its Long result.
 */
/*
 * Passes the Uri and cache file to copyUri and returns its Long result.
 */
package com.fentero.toolbox.ui

import android.net.Uri

import java.io.File

internal fun MainViewModel.copyUriSize(uri: Uri, cache: File): Long = copyUri(uri, cache)
