/*
 * The image workshop: a row of chips picks one of the six WorkshopTool entries, and the list below
 * shows that tool's picker, options, actions and job status. Every picked document goes to the
 * view model with its display name (a list of Uris for the two tools that collect images); the
 * view model copies it to the cache, does the work and publishes the result, so the screen only
 * reads its state and calls its actions.
 */
package com.fentero.toolbox.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.core.SuperImage
import com.fentero.toolbox.ui.GhostButton
import com.fentero.toolbox.ui.GlassCard
import com.fentero.toolbox.ui.GradientButton
import com.fentero.toolbox.ui.Ico
import com.fentero.toolbox.ui.InputBox
import com.fentero.toolbox.ui.InfoRow
import com.fentero.toolbox.ui.MainViewModel
import com.fentero.toolbox.ui.Palette
import com.fentero.toolbox.ui.Pill
import com.fentero.toolbox.ui.ToggleSwitch
import com.fentero.toolbox.ui.TopHeader

/** 镜像工坊：super 拆包 / 打包、boot、稀疏镜像、刷机包、压缩包。 */
@Composable
fun WorkshopScreen(vm: MainViewModel, onBack: () -> Unit) {
    // Used only to look up each picked document's display name through pickedName.
    val context = LocalContext.current
    // Held with remember, not rememberSaveable, so the chosen tool goes back to SUPER_UNPACK if
    // the activity is recreated; it is the screen's only mutable state of its own.
    var tool by remember { mutableStateOf(WorkshopTool.SUPER_UNPACK) }
    // One MIME filter shared by all six launchers, so any file type can be picked for every tool.
    val any = arrayOf("*/*")
    // Single-document pickers pass the Uri with its display name; a null Uri, from a cancelled
    // picker, is dropped without calling the view model.
    val pickSuper = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) vm.selectSuper(uri, pickedName(context, uri))
    }
    // The multi-document contract returns a list, empty when cancelled, which goes to the view
    // model as it is, with no name lookup here.
    val pickPack = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris -> vm.addPackImages(uris) }
    val pickBoot = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) vm.selectBoot(uri, pickedName(context, uri))
    }
    val pickSparse = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) vm.selectSparse(uri, pickedName(context, uri))
    }
    // Same as pickPack, but collecting images for the flash package.
    val pickFlash = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris -> vm.addFlashImages(uris) }
    val pickArchive = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) vm.selectArchive(uri, pickedName(context, uri))
    }
    // With no super image read, superInfo is null and this becomes an empty list, which hides the
    // select bar and the rows below.
    val superParts = vm.superInfo?.parts.orEmpty()
    // Rows are keyed by partition name, which is unique within one LP metadata table.
    val superKey = remember(superParts) { SuperItemKey({ (it as SuperImage.Part).name }, superParts) }
    // Rebuilt when the part list or the view model changes; the list asks it for the row at each
    // index.
    val superRow = remember(superParts, vm) { SuperItemContent(superParts, vm) }

    Column(Modifier.fillMaxSize()) {
        TopHeader("镜像工坊", "super / boot / 卡刷", onBack)
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Chips follow the enum's declaration order; a tap sets tool, and the next composition
            // emits only that tool's items.
            WorkshopTool.entries.forEach { t -> ToolChip(t.label, t == tool) { tool = t } }
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 18.dp, top = 8.dp, end = 18.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Exactly one branch emits items, so switching tools drops the other tools' cards from
            // the list while their state stays in the view model.
            when (tool) {
                WorkshopTool.SUPER_UNPACK -> {
                    item {
                        GlassCard {
                            FileTitle(vm.superFileName, "尚未选择 super.img")
                            vm.superInfo?.let { info ->
                                Spacer(Modifier.height(6.dp))
                                // Group names are joined by commas, e.g. groups a and b show as
                                // "a, b"; an empty list joins to a blank string and shows -.
                                InfoRow("分区组", info.groups.joinToString(", ").ifBlank { "-" })
                                // Metadata slots and block size are shown as plain numbers,
                                // without Fmt.bytes.
                                InfoRow("元数据槽位", "${info.metadataSlots}")
                                InfoRow("块大小", "${info.blockSize}")
                                InfoRow("稀疏镜像", if (info.sparse) "是" else "否")
                            }
                            Spacer(Modifier.height(10.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                GradientButton("选择 super.img", Modifier.weight(1f), Ico.folder, onClick = { pickSuper.launch(any) })
                                GhostButton("清除", Modifier.weight(1f), Ico.delete, Palette.muted) { vm.clearSuper() }
                            }
                        }
                    }
                    // The select bar and rows exist only once a super image has listed partitions.
                    if (superParts.isNotEmpty()) {
                        item {
                            // Shows selected against total, e.g. 3 of 12 parts ticked gives 已选
                            // 3/12; the two buttons select all or clear through the view model.
                            SelectBar(vm.superSelected.size, superParts.size, { vm.selectAllSuperParts() }, { vm.clearSuperSelection() })
                        }
                        // Each row is keyed by superKey; when it returns null the index itself is
                        // the key, e.g. index 4 gets key 4.
                        items(
                            superParts.size,
                            key = { i -> superKey(i) ?: i },
                            contentType = SuperItemContentType(SuperNullContentType, superParts),
                            itemContent = superRow,
                        )
                    }
                    item {
                        GlassCard {
                            // Busy flag, progress, stage, output, error and log all come from the
                            // view model's super fields.
                            TaskStatus(vm.superBusy, vm.superProgress, vm.superStage, vm.superOutput, vm.superError, vm.superLog)
                            Spacer(Modifier.height(10.dp))
                            // Starts extraction through the view model; the button does not check
                            // the selection itself.
                            GradientButton("拆出所选分区", Modifier.fillMaxWidth(), Ico.extension, onClick = { vm.extractSuper() })
                        }
                    }
                }
                WorkshopTool.SUPER_PACK -> {
                    item {
                        GlassCard {
                            // The list is read on each composition, and each line's size is taken
                            // from img.file.length(), so it shows the file's current length on
                            // disk.
                            val images = vm.packImages
                            // The count follows the list, e.g. three images give 已添加 3 个镜像.
                            Text("已添加 ${images.size} 个镜像", color = Palette.muted, style = MaterialTheme.typography.labelSmall)
                            // Removal goes by image name, so each line's remove button passes that
                            // line's name to the view model.
                            images.forEach { img ->
                                ImageLine(img.name, Fmt.bytes(img.file.length())) { vm.removePackImage(img.name) }
                            }
                            Spacer(Modifier.height(10.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                GradientButton("添加镜像", Modifier.weight(1f), Ico.add, onClick = { pickPack.launch(any) })
                                GhostButton("清空", Modifier.weight(1f), Ico.delete, Palette.muted) { vm.clearPack() }
                            }
                        }
                    }
                    item {
                        GlassCard {
                            Text("分区组", color = Palette.muted, style = MaterialTheme.typography.labelSmall)
                            Spacer(Modifier.height(5.dp))
                            // The text box and the three switches below write straight into the
                            // view model's fields and show whatever those fields hold.
                            InputBox(vm.packGroup, { vm.packGroup = it }, "main", Modifier.fillMaxWidth())
                            OptionRow("A/B 槽位", vm.packAb) { vm.packAb = it }
                            OptionRow("Virtual A/B", vm.packVab) { vm.packVab = it }
                            OptionRow("输出稀疏镜像", vm.packSparse) { vm.packSparse = it }
                            // The device line appears only when deviceProfile is non-null; the
                            // button below calls loadProfile.
                            vm.deviceProfile?.let { p ->
                                Text(
                                    "本机：${p.dynamicLabel} · 分区组 ${p.groupName} · super ${Fmt.bytes(p.superSize)}",
                                    color = Palette.faint, style = MaterialTheme.typography.labelSmall,
                                )
                            }
                            Spacer(Modifier.height(8.dp))
                            GhostButton("读取本机配置", Modifier.fillMaxWidth(), Ico.developer, Palette.primary) { vm.loadProfile() }
                        }
                    }
                    item {
                        GlassCard {
                            TaskStatus(vm.packBusy, vm.packProgress, vm.packStage, vm.packOutput, vm.packError, vm.packLog)
                            Spacer(Modifier.height(10.dp))
                            GradientButton("打包 super.img", Modifier.fillMaxWidth(), Ico.build, onClick = { vm.packSuper() })
                        }
                    }
                }
                // Unlike the two super tools, boot, sparse, flash and archive each emit a single
                // card.
                WorkshopTool.BOOT -> item {
                    GlassCard {
                        FileTitle(vm.bootImageName, "尚未选择 boot 镜像")
                        // The work directory line shows only when bootWorkDir is non-null.
                        vm.bootWorkDir?.let {
                            Text("工作目录：$it", color = Palette.faint, style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace))
                        }
                        // bootFiles entries are destructured into name and byte size; passing null
                        // for onRemove gives these lines no remove button.
                        vm.bootFiles.forEach { (name, size) -> ImageLine(name, Fmt.bytes(size), null) }
                        Spacer(Modifier.height(10.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            GradientButton("选择并解包", Modifier.weight(1f), Ico.folder, onClick = { pickBoot.launch(any) })
                            // Repacking opens no picker; it is asked of the view model directly.
                            GhostButton("重新打包", Modifier.weight(1f), Ico.build, Palette.primary) { vm.repackBoot() }
                        }
                        Spacer(Modifier.height(10.dp))
                        // Boot jobs report no fraction here, so progress is fixed at 0f and
                        // bootMessage fills the stage slot.
                        TaskStatus(vm.bootBusy, 0f, vm.bootMessage, vm.bootOutput, vm.bootError, vm.bootLog)
                    }
                }
                WorkshopTool.SPARSE -> item {
                    GlassCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.weight(1f)) { FileTitle(vm.sparseFileName, "尚未选择镜像") }
                            // The pill appears only once sparseFile is set, violet when
                            // sparseIsSparse is true and green for a raw image.
                            if (vm.sparseFile != null) {
                                Pill(if (vm.sparseIsSparse) "稀疏镜像" else "RAW 镜像", if (vm.sparseIsSparse) Palette.violet else Palette.green)
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        GradientButton("选择镜像", Modifier.fillMaxWidth(), Ico.folder, onClick = { pickSparse.launch(any) })
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The boolean picks the direction: true converts to RAW, false
                            // converts to sparse.
                            GhostButton("转为 RAW", Modifier.weight(1f), Ico.tune, Palette.primary) { vm.convertSparse(true) }
                            GhostButton("转为稀疏", Modifier.weight(1f), Ico.tune, Palette.violet) { vm.convertSparse(false) }
                        }
                        Spacer(Modifier.height(10.dp))
                        // Called without a log, unlike the super, pack and boot cards.
                        TaskStatus(vm.sparseBusy, vm.sparseProgress, vm.sparseStage, vm.sparseOutput, vm.sparseError)
                    }
                }
                WorkshopTool.FLASH_ZIP -> item {
                    GlassCard {
                        val images = vm.flashImages
                        Text("已添加 ${images.size} 个镜像", color = Palette.muted, style = MaterialTheme.typography.labelSmall)
                        // Each line shows the file name and its target partition, and removes by
                        // fileName.
                        images.forEach { img ->
                            ImageLine(img.fileName, "→ ${img.partition}") { vm.removeFlashImage(img.fileName) }
                        }
                        Spacer(Modifier.height(10.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            GradientButton("添加镜像", Modifier.weight(1f), Ico.add, onClick = { pickFlash.launch(any) })
                            GhostButton("清空", Modifier.weight(1f), Ico.delete, Palette.muted) { vm.clearFlash() }
                        }
                        // Writes flashDoubleSlot directly; building starts only from the button
                        // below.
                        OptionRow("同时刷入 A/B 两个槽位", vm.flashDoubleSlot) { vm.flashDoubleSlot = it }
                        Spacer(Modifier.height(8.dp))
                        TaskStatus(vm.flashBusy, vm.flashProgress, vm.flashStage, vm.flashOutput, vm.flashError)
                        Spacer(Modifier.height(10.dp))
                        GradientButton("生成刷机包", Modifier.fillMaxWidth(), Ico.build, onClick = { vm.buildFlash() })
                    }
                }
                WorkshopTool.ARCHIVE -> item {
                    GlassCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.weight(1f)) { FileTitle(vm.archiveName, "尚未选择压缩包") }
                            val type = vm.archiveType
                            // The type pill shows only when archiveType is non-blank.
                            if (type.isNotBlank()) Pill(type, Palette.primary)
                        }
                        Spacer(Modifier.height(10.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            GradientButton("选择压缩包", Modifier.weight(1f), Ico.folder, onClick = { pickArchive.launch(any) })
                            GhostButton("解压", Modifier.weight(1f), Ico.download, Palette.primary) { vm.extractArchive() }
                        }
                        Spacer(Modifier.height(10.dp))
                        TaskStatus(vm.archiveBusy, vm.archiveProgress, vm.archiveStage, vm.archiveOutput, vm.archiveError)
                    }
                }
            }
        }
    }
}

/** One super partition: its name and size, ticked when selected; a tap toggles it. */
@Composable
internal fun PartRow(name: String, size: Long, checked: Boolean, onToggle: () -> Unit) {
    // One shape serves both clip and border, so the fill and the outline share the same corners.
    val shape = RoundedCornerShape(14.dp)
    // The same tint is drawn at full alpha when checked and at 0.4 when not, dimming the check
    // mark.
    val tint = if (checked) Palette.primary else Palette.faint
    // Modifier order matters: clip comes before background so the fill is rounded, and clickable
    // comes before padding so the padded area is tappable too.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (checked) Palette.primary.copy(alpha = 0.10f) else Palette.controlBg)
            .border(1.dp, if (checked) Palette.primary.copy(alpha = 0.35f) else Palette.controlBorder, shape)
            .clickable(onClick = onToggle)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Ico.check, null, Modifier.size(18.dp), tint = tint.copy(alpha = if (checked) 1f else 0.4f))
        Spacer(Modifier.width(10.dp))
        // The name takes all width left over by the size text and is cut with an ellipsis on one
        // line, so a long name never pushes the size off the row.
        Text(
            name, color = Palette.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
            modifier = Modifier.weight(1f),
        )
        // Size is in bytes; UnpackPartRow passes sizeKb * 1024, e.g. 4096 KiB becomes 4194304
        // bytes.
        Text(Fmt.bytes(size), color = Palette.faint, style = MaterialTheme.typography.labelSmall)
    }
}

/** "selected / total" with select-all and select-none, above a partition list. */
@Composable
internal fun SelectBar(selected: Int, total: Int, onAll: () -> Unit, onNone: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label takes the spare width, pushing both buttons to the right end.
        Text("分区  已选 $selected/$total", color = Palette.muted, style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
        GhostButton("全选", onClick = onAll)
        Spacer(Modifier.width(8.dp))
        GhostButton("全不选", onClick = onNone)
    }
}

/**
 * A pill-shaped tool chip: RoundedCornerShape(50) rounds by 50 percent, and the selected chip uses
 * the primary tint with a stronger fill, 0.14 against 0.06.
 */
@Composable
private fun ToolChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val tint = if (selected) Palette.primary else Palette.muted
    Text(
        label,
        color = if (selected) Palette.primary else Palette.text,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(tint.copy(alpha = if (selected) 0.14f else 0.06f))
            .border(1.dp, tint.copy(alpha = 0.25f), RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
    )
}

/**
 * Shows the file name, or the empty text in the faint colour when the name is blank, kept to one
 * ellipsized line.
 */
@Composable
private fun FileTitle(name: String, empty: String) {
    Text(
        name.ifBlank { empty },
        color = if (name.isBlank()) Palette.faint else Palette.text,
        style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

/** A file line with a detail text and, when onRemove is given, a remove button. */
@Composable
private fun ImageLine(name: String, detail: String, onRemove: (() -> Unit)?) {
    // The name takes the free width; the detail text and the optional remove button sit at the
    // end.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            name, color = Palette.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
            modifier = Modifier.weight(1f),
        )
        Text(detail, color = Palette.faint, style = MaterialTheme.typography.labelSmall)
        // Only lines given onRemove get the 32 dp remove button; the boot file list passes null.
        if (onRemove != null) {
            IconButton(onClick = onRemove, modifier = Modifier.size(32.dp)) { Icon(Ico.delete, "移除", Modifier.size(16.dp), tint = Palette.red) }
        }
    }
}

/**
 * A labelled switch row: the label fills the width, and the ToggleSwitch reports each change
 * through onChange, which the callers write into the view model.
 */
@Composable
private fun OptionRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Palette.text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        ToggleSwitch(checked = checked, onChange = onChange)
    }
}

