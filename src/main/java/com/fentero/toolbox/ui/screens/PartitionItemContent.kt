/*
 * Draws the partition row at a given list index and wires its click to onOpen with that partition.
 */
package com.fentero.toolbox.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.fentero.toolbox.core.Partition

private class PartitionItemContent(
    private val items: List<Partition>,
    private val onOpen: (Partition) -> Unit,
) {
    /**
     * The click lambda is remembered with onOpen and p as keys, so it stays the same instance
     * across recompositions until either of them changes.
     */
    @Composable fun LazyItemScope.Content(index: Int) { val p = items[index]; val onClick = remember(onOpen, p) { { onOpen(p) } }; PartitionRow(p, onClick) }
}
