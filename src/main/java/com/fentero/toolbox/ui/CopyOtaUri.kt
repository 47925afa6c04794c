package com.fentero.toolbox.ui

import android.net.Uri

import java.io.File

/** Copies the picked OTA zip to [dest], mirroring the copy progress into [op]. */
internal suspend fun MainViewModel.copyOtaUri(uri: Uri, dest: File): Boolean =
    copyUriWithProgress(uri, dest) { fraction, status ->
        handler.post { op = op?.copy(progress = fraction, detail = status) }
    }
