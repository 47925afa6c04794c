/*
 * Deletes the given backup by handing its path to PartitionRepo and returning its ShellOutcome.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.BackupFile
import com.fentero.toolbox.core.PartitionRepo
import com.fentero.toolbox.core.ShellOutcome

internal suspend fun deleteBackupOutcome(file: BackupFile): ShellOutcome =
    PartitionRepo.deleteBackup(file.path)
