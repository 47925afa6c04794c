/*
 * Lists partition backups; any thrown failure returns an empty list, so it looks the same as
 * having no backups.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.BackupFile
import com.fentero.toolbox.core.PartitionRepo

suspend fun MainViewModel.loadBackupsList(): List<BackupFile> = try { PartitionRepo.listBackups() } catch (_: Throwable) { emptyList() }
