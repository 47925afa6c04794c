package com.fentero.toolbox.ui

import android.net.Uri

import java.io.File

/** OTG path: stream the USB image into app cache with progress. */
suspend fun MainViewModel.copyFromUsb(uri: Uri, dest: File): Boolean =
    copyUriWithProgress(uri, dest) { fraction, status ->
        handler.post { op = op?.copy(detail = status, progress = fraction) }
    }
