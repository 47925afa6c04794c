package com.fentero.toolbox.ui

import android.net.Uri

import java.io.File

/** Copy the picked source into app cache for unpacking, posting progress to [MainViewModel.op]. */
suspend fun MainViewModel.copyForUnpack(uri: Uri, dest: File): Boolean =
    copyUriWithProgress(uri, dest) { fraction, status ->
        handler.post { op = op?.copy(detail = status, progress = fraction) }
    }
