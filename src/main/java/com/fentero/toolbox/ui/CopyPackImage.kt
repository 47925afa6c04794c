/*
 * Copies one pack image to dest, posting batch-wide progress and the file name into op through
 * handler.post.
 */
package com.fentero.toolbox.ui

import android.net.Uri
import java.io.File

/** Copies one image, posting to the current operation the overall progress, weighted by the file's index among [uris]. */
internal fun MainViewModel.copyPackImage(
    uri: Uri, dest: File, index: Int, uris: List<Uri>, name: String,
): Boolean = copyUriWithProgress(uri, dest) { fraction, written ->
    handler.post {
        // With index 2 of 4 uris at fraction 0.25, progress is 2.25 / 4 = 0.5625. Output shows
        // only the part of name after its last slash.
        op = op?.copy(
            progress = (index + fraction) / uris.size,
            detail = "${name.substringAfterLast('/')} · $written",
        )
    }
}
