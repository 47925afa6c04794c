/*
 * Copies the picked archive into dest and returns copyUriWithProgress's Boolean; progress is
 * posted to model.handler and applied only when model.op is non-null.
 */
package com.fentero.toolbox.ui

import android.net.Uri
import java.io.File

internal fun selectArchiveCopy(model: MainViewModel, uri: Uri, dest: File): Boolean =
    model.copyUriWithProgress(uri, dest) { f, s -> model.handler.post { model.op = model.op?.copy(detail = s, progress = f) } }
