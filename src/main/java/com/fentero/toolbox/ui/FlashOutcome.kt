/*
 * Flashes a cached image file onto a partition through PartitionRepo, passing its absolute path
 * and byte size.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.Partition
import com.fentero.toolbox.core.PartitionRepo
import com.fentero.toolbox.core.ShellOutcome

import java.io.File

internal suspend fun MainViewModel.flashOutcome(partition: Partition, cache: File, size: Long): ShellOutcome =
    PartitionRepo.flash(partition, cache.absolutePath, size) { p, s ->
        handler.post {
            // Progress only updates an existing op; when op is null, nothing changes.
            op = op?.copy(progress = p, detail = s)
        }
    }
