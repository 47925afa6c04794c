/*
 * Copies one flash image to dest, posting batch-wide progress into op through handler.post, and
 * returns the copy's Boolean result.
 */
package com.fentero.toolbox.ui

import android.net.Uri
import java.io.File

/** Copies one firmware image, posting to the current operation the overall progress,
 *  weighted by the file's index among [uris]. */
internal fun MainViewModel.copyFlashImage(
    uri: Uri, dest: File, index: Int, uris: List<Uri>, safeName: String,
): Boolean = copyUriWithProgress(uri, dest) { fraction, written ->
    handler.post {
        // Overall progress combines the file index with its own fraction: index 1 at fraction 0.5
        // among three uris gives 0.5. If op is null, it stays null.
        op = op?.copy(
            progress = (index + fraction) / uris.size,
            detail = "$safeName · $written",
        )
    }
}
