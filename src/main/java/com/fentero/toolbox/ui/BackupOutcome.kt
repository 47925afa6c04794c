package com.fentero.toolbox.ui

import com.fentero.toolbox.core.Partition
import com.fentero.toolbox.core.PartitionRepo
import com.fentero.toolbox.core.ShellOutcome

/** Бэкап раздела; прогресс публикуется в текущую операцию. */
internal suspend fun MainViewModel.backupOutcome(partition: Partition): ShellOutcome =
    PartitionRepo.backup(partition) { fraction, output ->
        handler.post { op = op?.copy(progress = fraction, detail = output) }
    }
