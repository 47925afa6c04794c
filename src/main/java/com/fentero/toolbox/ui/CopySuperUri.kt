/*
 * Streams a super image into dest, with progress updates run through the handler rather than on
 * the copying thread.
 */
package com.fentero.toolbox.ui

import android.net.Uri

import java.io.File

/** Copies the picked super image to [dest], mirroring the copy progress into [op]. */
internal suspend fun MainViewModel.copySuperUri(uri: Uri, dest: File): Boolean =
    copyUriWithProgress(uri, dest) { fraction, status ->
        handler.post {
            // A null op stays null.
            op = op?.copy(progress = fraction, detail = status)
        }
    }
