/*
 * Backs up one partition of a batch, posting progress scaled across all targets into op through
 * handler.post, and returns the backup's ShellOutcome.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.Partition
import com.fentero.toolbox.core.PartitionRepo
import com.fentero.toolbox.core.ShellOutcome

/** Backs up one partition of a batch backup; the overall progress, weighted by the partition's index, is posted to the operation. */
internal suspend fun MainViewModel.backupCriticalOutcome(
    partition: Partition,
    index: Int,
    targets: List<Partition>,
): ShellOutcome = PartitionRepo.backup(partition) { fraction, output ->
    handler.post {
        // With index 1 of 2 targets at fraction 0.5, progress is 0.75. Output is prefixed with the
        // partition name.
        op = op?.copy(
            progress = (index + fraction) / targets.size,
            detail = "${partition.name} · $output",
        )
    }
}
