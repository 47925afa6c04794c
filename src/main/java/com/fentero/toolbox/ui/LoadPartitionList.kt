/*
 * Lists partitions; any thrown error yields an empty list, so a failure looks like no partitions.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.Partition
import com.fentero.toolbox.core.PartitionRepo

suspend fun loadPartitionList(): List<Partition> {
    return try {
        PartitionRepo.list()
    } catch (t: Throwable) {
        emptyList()
    }
}
