/*
 * Maps a lazy-list index to the key that the supplied function computes for the UnpackRepo part at
 * that index.
 */
package com.fentero.toolbox.ui.screens

import com.fentero.toolbox.core.UnpackRepo

internal class UnpackItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<UnpackRepo.Part>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key.invoke(items[index])
}
