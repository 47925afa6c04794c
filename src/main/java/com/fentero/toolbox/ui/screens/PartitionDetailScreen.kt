/*
 * Shows one partition's facts and note, and backs it up or flashes a picked image onto it. Both
 * actions wait for a ConfirmDialog; the flash dialog asks for the partition's name to be typed.
 * The picked Uri reaches the dialog through PartitionsUriCallback and handlePickedUri.
 */
package com.fentero.toolbox.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.core.Partition
import com.fentero.toolbox.core.Paths
import com.fentero.toolbox.ui.ConfirmDialog
import com.fentero.toolbox.ui.GhostButton
import com.fentero.toolbox.ui.GlassCard
import com.fentero.toolbox.ui.Grad
import com.fentero.toolbox.ui.GradientButton
import com.fentero.toolbox.ui.Ico
import com.fentero.toolbox.ui.InfoRow
import com.fentero.toolbox.ui.MainViewModel
import com.fentero.toolbox.ui.Palette
import com.fentero.toolbox.ui.Pill
import com.fentero.toolbox.ui.TopHeader

/** 分区详情：说明、备份、刷入镜像（需输入分区名确认）。 */
@Composable
fun PartitionDetailScreen(vm: MainViewModel, partition: Partition, onBack: () -> Unit) {
    // The context is handed to PartitionsUriCallback and is one of the keys of its remember, so a
    // new context builds a new callback.
    val context = LocalContext.current
    // Picked image Uri as text; non-null shows the flash dialog.
    val pickedUri = remember { mutableStateOf<String?>(null) }
    // Read only by the flash dialog's message, where it names the image to be written; this screen
    // never sets it itself and only hands it to PartitionsUriCallback along with pickedUri and
    // backupName.
    val flashName = remember { mutableStateOf<String?>(null) }
    // Non-null shows the backup dialog.
    val backupName = remember { mutableStateOf<String?>(null) }
    // Remembered on context and partition, so opening the screen for a different partition
    // rebuilds the callback, while the three state holders it writes into stay the same objects
    // across recompositions.
    val onPicked = remember(context, partition) { PartitionsUriCallback(context, partition, pickedUri, flashName, backupName) }
    // The OpenDocument contract delivers the chosen Uri to onPicked, or null if the user backs out
    // of the picker.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument(), onPicked)

    // The whole page scrolls as one column; both dialogs are composed after it, outside the
    // scrolled content.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
        TopHeader(partition.name, partition.friendly, onBack)
        GlassCard(Modifier.padding(horizontal = 18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Pill(partition.danger.label, partition.danger.tint)
                // The slot pill and its spacer appear only when the partition has a slot; a
                // partition with a null slot shows the danger pill alone.
                partition.slot?.let { Spacer(Modifier.width(6.dp)); Pill("槽位 $it", Palette.primary) }
            }
            Spacer(Modifier.height(8.dp))
            InfoRow("分区名", partition.name, true)
            InfoRow("名称", partition.friendly)
            // Size is the raw byte count made readable by Fmt.bytes; the same text appears again
            // in the backup dialog.
            InfoRow("大小", Fmt.bytes(partition.size))
            InfoRow("路径", partition.path, true)
        }
        Spacer(Modifier.height(10.dp))
        GlassCard(Modifier.padding(horizontal = 18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Ico.info, null, Modifier.size(16.dp), tint = partition.danger.tint)
                Spacer(Modifier.width(7.dp))
                Text("用途说明", color = Palette.text, style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.height(6.dp))
            Text(partition.note, color = Palette.muted, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(14.dp))
        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp)) {
            // The button only sets backupName to bring up the dialog below; vm.backup is called
            // only from that dialog's confirm.
            GradientButton("备份分区", Modifier.fillMaxWidth(), Ico.backup, gradient = Grad.mint, onClick = { backupName.value = partition.name })
            Spacer(Modifier.height(10.dp))
            GhostButton("刷入镜像", Modifier.fillMaxWidth(), Ico.upload, tint = Palette.red) {
                picker.launch(arrayOf("application/octet-stream", "*/*"))
            }
            Spacer(Modifier.height(8.dp))
            Text("备份保存在 ${Paths.BACKUP_DIR}", color = Palette.faint, style = MaterialTheme.typography.labelSmall)
        }
    }

    // While backupName is non-null the dialog is shown; confirm starts vm.backup and then sets it
    // back to null, and dismiss clears it too, so the dialog closes either way.
    backupName.value?.let { name ->
        ConfirmDialog(
            "备份 $name",
            "将把分区完整读出（${Fmt.bytes(partition.size)}），保存为镜像到\n${Paths.BACKUP_DIR}",
            confirmLabel = "备份",
            onConfirm = { vm.backup(partition); backupName.value = null },
            onDismiss = { backupName.value = null },
        )
    }
    // This dialog is the only path to vm.flash on this screen: it is styled as dangerous,
    // typeMatch asks for the partition name to be typed, and the stored text is turned back into a
    // Uri with Uri.parse; clearing pickedUri after the call closes the dialog, as dismiss does.
    pickedUri.value?.let { picked ->
        ConfirmDialog(
            "刷写 ${partition.name}",
            "将把 ${flashName.value} 写入分区 ${partition.name}，当前内容会被覆盖。请输入分区名确认。",
            confirmLabel = "开始刷写",
            danger = true,
            typeMatch = partition.name,
            onConfirm = { vm.flash(partition, Uri.parse(picked)); pickedUri.value = null },
            onDismiss = { pickedUri.value = null },
        )
    }
}
