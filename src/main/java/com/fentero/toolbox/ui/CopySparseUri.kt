/*
 * Streams a sparse image into dest, posting each progress update to run on the handler's thread.
 */
package com.fentero.toolbox.ui

import android.net.Uri

import java.io.File

/** Copies the picked sparse image to [dest], mirroring the copy progress into [op]. */
internal suspend fun MainViewModel.copySparseUri(uri: Uri, dest: File): Boolean =
    copyUriWithProgress(uri, dest) { fraction, status ->
        handler.post {
            // If op is null, it stays null.
            op = op?.copy(progress = fraction, detail = status)
        }
    }
