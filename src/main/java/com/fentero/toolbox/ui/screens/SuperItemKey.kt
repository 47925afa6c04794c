/*
 * Maps a lazy-list index to the key that the supplied function computes for the SuperImage part at
 * that index.
 */
package com.fentero.toolbox.ui.screens

import com.fentero.toolbox.core.SuperImage

internal class SuperItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<SuperImage.Part>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key.invoke(items[index])
}
