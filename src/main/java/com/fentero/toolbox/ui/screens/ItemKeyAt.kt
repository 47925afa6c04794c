/*
 * Turns a per-partition key function into an index-based lookup over a fixed list.
 */
package com.fentero.toolbox.ui.screens

import com.fentero.toolbox.core.Partition

internal class ItemKeyAt(
    private val key: (Partition) -> Any,
    private val items: List<Partition>,
) : (Int) -> Any {
    /**
     * An index outside items makes List.get throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
