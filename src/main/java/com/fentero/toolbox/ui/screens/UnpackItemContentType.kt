/*
 * Maps a lazy-list index to the content type that the supplied function computes for the
 * UnpackRepo part at that index.
 */
package com.fentero.toolbox.ui.screens

import com.fentero.toolbox.core.UnpackRepo

internal class UnpackItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<UnpackRepo.Part>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
