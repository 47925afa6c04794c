/*
 * Turns a per-partition content-type function into an index-based lookup over the captured list.
 */
package com.fentero.toolbox.ui.screens

import com.fentero.toolbox.core.Partition

internal class ItemContentTypeAt(
    private val contentType: (Partition) -> Any?,
    private val items: List<Partition>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
