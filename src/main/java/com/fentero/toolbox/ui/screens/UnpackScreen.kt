/*
 * Unpacks partition images out of a payload.bin, or an OTA zip holding one, with the bundled
 * payload-dumper-go. The picked file goes to the view model, which copies it to the cache and
 * lists its partitions; the user ticks partitions (all / none / one by one) and starts, cancels or
 * clears the run. Progress, stage, log and the output folder come from the view model.
 */
package com.fentero.toolbox.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.fentero.toolbox.core.UnpackRepo
import com.fentero.toolbox.ui.GhostButton
import com.fentero.toolbox.ui.GlassCard
import com.fentero.toolbox.ui.GradientButton
import com.fentero.toolbox.ui.Ico
import com.fentero.toolbox.ui.MainViewModel
import com.fentero.toolbox.ui.Palette
import com.fentero.toolbox.ui.TopHeader

/** 拆包工具：payload.bin / OTA 包 → 分区镜像。 */
@Composable
fun UnpackScreen(vm: MainViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) vm.selectUnpack(uri, pickedName(context, uri))
    }
    val parts = vm.unpackParts
    // Rows are keyed by partition name, which is unique within one payload manifest.
    val key = remember(parts) { UnpackItemKey({ (it as UnpackRepo.Part).name }, parts) }
    val row = remember(parts, vm) { UnpackItemContent(parts, vm) }

    Column(Modifier.fillMaxSize()) {
        TopHeader("拆包工具", "payload.bin / OTA 包", onBack) {
            IconButton(onClick = { vm.clearUnpack() }) { Icon(Ico.delete, "清除") }
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 18.dp, top = 6.dp, end = 18.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                GlassCard {
                    Text(
                        vm.unpackName.ifBlank { "尚未选择文件" },
                        color = Palette.text, style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        "支持 payload.bin 或含 payload.bin 的 OTA 包，文件会先复制到应用缓存。",
                        color = Palette.faint, style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(Modifier.height(10.dp))
                    GradientButton("选择文件", Modifier.fillMaxWidth(), Ico.folder, onClick = {
                        picker.launch(arrayOf("application/zip", "application/octet-stream", "*/*"))
                    })
                }
            }
            if (parts.isNotEmpty()) {
                item {
                    SelectBar(vm.unpackSelected.size, parts.size, { vm.selectAllUnpackParts() }, { vm.clearUnpackSelection() })
                }
                items(
                    parts.size,
                    key = { i -> key(i) ?: i },
                    contentType = UnpackItemContentType(UnpackNullContentType, parts),
                    itemContent = row,
                )
            }
            item {
                GlassCard {
                    TaskStatus(vm.unpackRunning, vm.unpackProgress, vm.unpackStage, vm.unpackOutput, vm.unpackError, vm.unpackLog)
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        GradientButton("开始拆包", Modifier.weight(1f), Ico.extension, onClick = { vm.startUnpack() })
                        GhostButton("取消", Modifier.weight(1f), Ico.block, Palette.red) { vm.cancelUnpack() }
                    }
                }
            }
        }
    }
}

/** One payload partition: its name and size (the manifest gives KiB), ticked when selected. */
@Composable
internal fun UnpackPartRow(part: UnpackRepo.Part, checked: Boolean, onToggle: () -> Unit) {
    PartRow(part.name, part.sizeKb * 1024, checked, onToggle)
}
