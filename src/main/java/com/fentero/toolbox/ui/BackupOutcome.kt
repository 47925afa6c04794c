package com.fentero.toolbox.ui

import com.fentero.toolbox.core.Partition
import com.fentero.toolbox.core.PartitionRepo
import com.fentero.toolbox.core.ShellOutcome

/** Backs up a partition; progress is posted to the current operation. */
internal suspend fun MainViewModel.backupOutcome(partition: Partition): ShellOutcome =
    PartitionRepo.backup(partition) { fraction, output ->
        handler.post { op = op?.copy(progress = fraction, detail = output) }
    }
