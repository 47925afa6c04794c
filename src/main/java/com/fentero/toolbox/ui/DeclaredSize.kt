package com.fentero.toolbox.ui

import android.net.Uri

/** Declared byte size of a content URI. */
suspend fun MainViewModel.declaredSize(uri: Uri): Long = querySize(uri)
