/*
 * Shows the partition image backups held by the view model, and lets each one be restored or
 * deleted only after a confirmation dialog. Two nullable state values record which backup a
 * pending dialog is for. A card's buttons only set that value, and the dialog's confirm or cancel
 * clears it, so the view model is called only on confirm. The list is loaded once when the screen
 * first composes and again from the refresh button. The header count, the empty state and the list
 * all read the same `vm.backups`.
 */
package com.fentero.toolbox.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.fentero.toolbox.core.BackupFile
import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.ui.ConfirmDialog
import com.fentero.toolbox.ui.EmptyState
import com.fentero.toolbox.ui.GhostButton
import com.fentero.toolbox.ui.GlassCard
import com.fentero.toolbox.ui.Ico
import com.fentero.toolbox.ui.MainViewModel
import com.fentero.toolbox.ui.Palette
import com.fentero.toolbox.ui.Pill
import com.fentero.toolbox.ui.TopHeader

/** 备份仓库：恢复/删除会再次确认。 */
@Composable
fun BackupsScreen(vm: MainViewModel, onBack: () -> Unit) {
  // A non-null value means the restore dialog is showing for that backup; `remember` keeps it
  // across recompositions but not across a configuration change.
  var restoreTarget by remember { mutableStateOf<BackupFile?>(null) }
  var deleteTarget by remember { mutableStateOf<BackupFile?>(null) }

  // The `Unit` key makes this run once when the screen enters composition, not on every
  // recomposition.
  LaunchedEffect(Unit) { vm.loadBackups() }

  Column(Modifier.fillMaxSize()) {
    TopHeader("备份仓库", "${vm.backups.size} 份分区镜像", onBack) {
      IconButton(onClick = { vm.loadBackups() }) { Icon(Ico.refresh, "刷新") }
    }
    GlassCard(Modifier.padding(horizontal = 18.dp)) {
      Text(
        ".img 是分区的原始映像，可一键恢复。.corrupted 标记代表镜像读取失败、该文件不可用（仍保留供排查）。",
        style = MaterialTheme.typography.bodySmall, color = Palette.faint
      )
    }
    Spacer(Modifier.height(8.dp))

    // With no backups, the hint card stays and a guide to making one replaces the list.
    if (vm.backups.isEmpty()) {
      EmptyState(
        Ico.backup,
        "还没有备份",
        "进入分区管理，选择一个分区点「备份分区」，镜像会保存在上面的目录。"
      )
    } else {
      LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 18.dp, end = 18.dp, top = 6.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
      ) {
        // Items are keyed by file path, so a card keeps its identity when the list is reloaded or
        // reordered; two backups with the same path would fail, as lazy list keys must be unique.
        items(vm.backups, key = { it.path }) { b ->
          BackupCard(
            b,
            onRestore = { restoreTarget = b },
            onDelete = { deleteTarget = b })
        }
      }
    }
  }

  // On confirm, restore is requested first and then the target is cleared, which closes the
  // dialog; cancel only clears it. The partition name is passed as `typeMatch`, which deletion
  // does not pass.
  restoreTarget?.let { b ->
    ConfirmDialog(
      title = "恢复 ${b.partitionName}",
      message = "将把\n${b.name}\n（${Fmt.bytes(b.size)}）\n写回分区 ${b.partitionName}，当前内容会被覆盖。",
      confirmLabel = "开始恢复",
      danger = true,
      path = b.partitionName,
      typeMatch = b.partitionName,
      onConfirm = { vm.restore(b); restoreTarget = null },
      onDismiss = { restoreTarget = null }
    )
  }
  // Deletion has its own target, so it never shares state with a pending restore.
  deleteTarget?.let { b ->
    ConfirmDialog(
      title = "删除备份",
      message = "确定删除 ${b.name} 吗？此操作不可撤销。",
      confirmLabel = "删除",
      danger = true,
      onConfirm = { vm.deleteBackup(b); deleteTarget = null },
      onDismiss = { deleteTarget = null }
    )
  }
}

/**
 * Stateless card: it shows one backup and forwards its two button clicks to the caller without
 * acting on them.
 */
@Composable
private fun BackupCard(b: BackupFile, onRestore: () -> Unit, onDelete: () -> Unit) {
  GlassCard {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Box(
        Modifier.size(40.dp).clip(RoundedCornerShape(12.dp))
          .background(Palette.green.copy(alpha = 0.13f)), contentAlignment = Alignment.Center
      ) { Icon(Ico.backup, null, Modifier.size(20.dp), tint = Palette.green) }
      Spacer(Modifier.width(11.dp))
      // Weight 1 gives this column the width left after the icon, so a long file name is cut with
      // an ellipsis on one line instead of pushing the layout.
      Column(Modifier.weight(1f)) {
        Text(
          b.name,
          style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
          color = Palette.text, maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.height(3.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
          Pill(b.partitionName, Palette.primary)
          Spacer(Modifier.width(7.dp))
          Text(
            "${Fmt.bytes(b.size)} · ${Fmt.date(b.time)}",
            style = MaterialTheme.typography.labelSmall,
            color = Palette.faint
          )
        }
      }
    }
    Spacer(Modifier.height(12.dp))
    // Both buttons take weight 1, so they split the row's width equally.
    Row(
      horizontalArrangement = Arrangement.spacedBy(9.dp)
    ) {
      GhostButton(
        "恢复",
        Modifier.weight(1f),
        Ico.restore,
        tint = Palette.primary,
        onClick = onRestore
      )
      GhostButton(
        "删除",
        Modifier.weight(1f),
        Ico.delete,
        tint = Palette.red,
        onClick = onDelete
      )
    }
  }
}
