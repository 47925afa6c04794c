/*
 * Flashes a backup onto a partition, passing the file's path and size to PartitionRepo.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.BackupFile
import com.fentero.toolbox.core.Partition
import com.fentero.toolbox.core.PartitionRepo
import com.fentero.toolbox.core.ShellOutcome

internal suspend fun restoreFlash(target: Partition, file: BackupFile, model: MainViewModel): ShellOutcome =
    PartitionRepo.flash(target, file.path, file.size) { f, s ->
        model.handler.post { model.op = model.op?.copy(detail = s, progress = f) }
    }
