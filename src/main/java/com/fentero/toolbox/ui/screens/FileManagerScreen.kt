/*
 * Shows a file browser screen whose directory path, listing, selection, clipboard, loading flag
 * and error all live in MainViewModel, while this composable keeps only local UI state: filter
 * text, sort order, menus and dialogs. Each recomposition filters and sorts the view model's
 * listing and renders it as rows: a tap opens a folder, the editor or the APK flow, and a long
 * press toggles selection. A bottom bar switches between selection actions, clipboard paste and
 * plain navigation, depending on view model state. Every text-input operation shares one dialog: a
 * menu sets pendingAction and then inputDialog, and the confirm callback dispatches on
 * pendingAction.
 */
package com.fentero.toolbox.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentero.toolbox.core.FileManagerRepo
import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.core.Paths
import com.fentero.toolbox.ui.ConfirmDialog
import com.fentero.toolbox.ui.EmptyState
import com.fentero.toolbox.ui.Ico
import com.fentero.toolbox.ui.MainViewModel
import com.fentero.toolbox.ui.Palette
import com.fentero.toolbox.ui.SearchField
import com.fentero.toolbox.ui.TopHeader

/**
 * Entry composable for the screen. onOpenEditor is called only after vm.fmOpenText(f) has run, so
 * the editor screen finds its file already set in the view model. onOpenApkInspector is called
 * after vm.fmOpenApk(f) has started reading the tapped APK.
 */
@Composable
fun FileManagerScreen(
    vm: MainViewModel,
    onBack: () -> Unit,
    onOpenEditor: () -> Unit,
    onOpenApkInspector: () -> Unit,
) {
    // Filter text. It narrows only what is shown and never changes vm.fmItems, so clearing it
    // brings back the full listing without a reload.
    var query by remember { mutableStateOf("") }
    // Sort order chosen by the chips in the stats row. It is local state, so it resets to name
    // order each time the screen leaves composition.
    var sort by remember { mutableStateOf(FmSort.NAME) }
    // Controls the top-bar overflow menu. It is separate from the bottom bar's own menu state.
    var moreOpen by remember { mutableStateOf(false) }

    // 对话框状态
    var inputDialog by remember { mutableStateOf<Pair<String, String>?>(null) } // title → initial
    // Tag that tells the shared input dialog's confirm callback which operation to run ("rename",
    // "chmod", "mkdir" or "newfile"). Any other value makes confirm only close the dialog.
    var pendingAction by remember { mutableStateOf<String?>(null) }
    // When true, the delete confirmation is shown. The deletion itself runs only from that
    // dialog's confirm button.
    var confirmDelete by remember { mutableStateOf(false) }
    // APK waiting for install confirmation. A non-null value shows the dialog, and both of its
    // buttons set it back to null.
    var apkToInstall by remember { mutableStateOf<FileManagerRepo.FileItem?>(null) }

    // 首次进入加载
    LaunchedEffect(Unit) {
        // The initial load to /sdcard happens only when the view model has no items, so a screen
        // that is recreated keeps its previous directory. If that directory was empty, though,
        // re-entering also jumps back to /sdcard.
        if (vm.fmItems.isEmpty()) vm.fmLoad("/sdcard")
    }

    // Dims the list to 55% over 180 ms while a reload runs over existing items. It is applied
    // through graphicsLayer, so only drawing alpha changes, not layout.
    val listAlpha by animateFloatAsState(
        targetValue = if (vm.fmLoading) 0.55f else 1f,
        animationSpec = tween(180),
        label = "fmListAlpha",
    )

    // Recomputed on every recomposition. It applies a case-insensitive substring filter (query
    // "LOG" keeps "boot.log"), then sorts directories first: !isDir is false for folders, and
    // false orders before true. Within each group the chosen order applies, so folder "b" still
    // comes before file "a.txt".
    val items = vm.fmItems
        .filter { query.isBlank() || it.name.contains(query, ignoreCase = true) }
        .let { xs ->
            xs.sortedWith(
                compareBy<FileManagerRepo.FileItem> { !it.isDir }.then(
                    when (sort) {
                        // Names are compared in lowercase, so "alpha" sorts before "Zeta" even
                        // though uppercase 'Z' is lower in code order.
                        FmSort.NAME -> compareBy<FileManagerRepo.FileItem> { it.name.lowercase() }
                        // Largest first. Because directories were already grouped first, folder
                        // sizes only compete with other folders.
                        FmSort.SIZE -> compareByDescending<FileManagerRepo.FileItem> { it.size }
                        // Newest first, comparing the raw modified values.
                        FmSort.DATE -> compareByDescending<FileManagerRepo.FileItem> { it.modified }
                    },
                ),
            )
        }

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── 顶部栏
        val hasSel = vm.fmSelected.isNotEmpty()
        // The subtitle shows the selection count while anything is selected and the current path
        // otherwise. A count of 3 reads as "已选 3 项".
        TopHeader(
            "文件管理",
            if (hasSel) "已选 ${vm.fmSelected.size} 项" else vm.fmPath,
            onBack = onBack,
        ) {
            // Called without a path, so which directory reloads is decided by the view model's
            // default argument.
            IconButton(onClick = { vm.fmLoad() }) {
                Icon(Ico.refresh, null, tint = Palette.muted, modifier = Modifier.size(16.dp))
            }
            IconButton(onClick = { moreOpen = true }) { Icon(Ico.more, null, modifier = Modifier.size(18.dp)) }
            // Items close the menu before calling into the view model, so the menu is already
            // dismissed when a dialog opens or the listing changes.
            DropdownMenu(
                expanded = moreOpen,
                onDismissRequest = { moreOpen = false },
                modifier = Modifier.background(Palette.surfaceHigh),
            ) {
                DropdownMenuItem(
                    text = { Text("全选") },
                    leadingIcon = { Icon(Ico.check, null, tint = Palette.muted, modifier = Modifier.size(16.dp)) },
                    onClick = { moreOpen = false; vm.fmSelectAll() },
                )
                DropdownMenuItem(
                    text = { Text(if (vm.fmShowHidden) "不显示隐藏文件" else "显示隐藏文件") },
                    leadingIcon = { Icon(Ico.lock, null, tint = Palette.muted, modifier = Modifier.size(16.dp)) },
                    onClick = { moreOpen = false; vm.fmToggleHidden() },
                )
                HorizontalDivider()
                // Enabled only while the view model clipboard holds entries. The bottom bar offers
                // the same paste when nothing is selected.
                DropdownMenuItem(
                    text = { Text("粘贴") },
                    leadingIcon = { Icon(Ico.save, null, tint = Palette.green, modifier = Modifier.size(16.dp)) },
                    enabled = vm.fmClipboard.isNotEmpty(),
                    onClick = { moreOpen = false; vm.fmPaste() },
                )
                // Opens the shared input dialog with an empty initial value. The non-null pair is
                // what makes it appear, and pendingAction chooses mkdir at confirm time.
                DropdownMenuItem(
                    text = { Text("新建文件夹") },
                    leadingIcon = { Icon(Ico.folder, null, tint = Palette.primary, modifier = Modifier.size(16.dp)) },
                    onClick = {
                        moreOpen = false
                        pendingAction = "mkdir"
                        inputDialog = "" to ""
                    },
                )
                DropdownMenuItem(
                    text = { Text("新建文件") },
                    leadingIcon = { Icon(Ico.article, null, tint = Palette.amber, modifier = Modifier.size(16.dp)) },
                    onClick = {
                        moreOpen = false
                        pendingAction = "newfile"
                        inputDialog = "" to ""
                    },
                )
            }
        }

        // ── 快捷路径条
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each chip loads its path directly, replacing the current directory. It does not
            // clear the filter text, so a leftover query also applies to the new folder.
            PathChip("根目录", "/") { vm.fmLoad("/") }
            PathChip("内部存储", "/sdcard") { vm.fmLoad("/sdcard") }
            PathChip("Download", "/sdcard/Download") { vm.fmLoad("/sdcard/Download") }
            // Paths.BASE is read on each composition and click, not stored, so the chip follows
            // whatever that value holds.
            PathChip("输出目录", basePath()) { vm.fmLoad(basePath()) }
            PathChip("data/adb", "/data/adb") { vm.fmLoad("/data/adb") }
        }

        // ── 返回上级 + 路径
        if (vm.fmPath != "/") {
            // Hidden at "/" because the root has no parent to go up to. The path text is clipped
            // to one line with an ellipsis.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(
                    onClick = { vm.fmUp() },
                    colors = ButtonDefaults.textButtonColors(contentColor = Palette.primary),
                ) {
                    Icon(Ico.back, null, tint = Palette.primary, modifier = Modifier.size(12.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("返回上级", color = Palette.primary, style = MaterialTheme.typography.labelSmall)
                }
                Text(
                    vm.fmPath,
                    style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
                    color = Palette.faint,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // ── 搜索
        SearchField(query, { query = it }, "在当前目录筛选",
            Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 4.dp))

        // ── 统计 + 排序
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "${items.size} 项",
                style = MaterialTheme.typography.labelSmall,
                color = Palette.muted,
                modifier = Modifier.weight(1f),
            )
            // Chip order follows the declaration order of FmSort. Tapping the active chip sets the
            // same value again, so it cannot be switched off.
            FmSort.entries.forEach { s ->
                val sel = sort == s
                Text(
                    s.label,
                    style = MaterialTheme.typography.labelSmall,
                    color = if (sel) Palette.primary else Palette.faint,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (sel) Palette.primary.copy(alpha = 0.1f) else Color.Transparent)
                        .clickableNoRipple { sort = s }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                )
            }
        }

        // ── 列表
        when {
            // Branch order matters. The spinner shows only for a load with nothing listed yet, and
            // an error is shown only once that case is out. A reload over existing items falls
            // through to the dimmed list instead.
            vm.fmLoading && vm.fmItems.isEmpty() -> Box(
                Modifier.fillMaxSize(), contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = Palette.primary, strokeWidth = 2.dp) }

            // Shows the error even if vm.fmItems is still filled from an earlier directory. The
            // `?: ""` covers the message becoming null between the check and the read.
            vm.fmError != null -> EmptyState(Ico.error, "无法读取目录", vm.fmError ?: "")
            // Counts only the filtered items, so a directory whose entries are all filtered out
            // shows the "no matching files" empty state.
            items.isNotEmpty() -> LazyColumn(
                Modifier
                    .weight(1f)
                    .graphicsLayer { alpha = listAlpha },
                contentPadding = PaddingValues(bottom = 8.dp),
            ) {
                // Rows are keyed by path, and LazyColumn requires keys to be unique. Two listed
                // items with the same path would make the list throw.
                items(items.size, key = { items[it].path }) { i ->
                    val f = items[i]
                    // Selection is checked by path membership, so it still holds after a re-sort
                    // or filter change as long as the path stays in the listing.
                    val selected = f.path in vm.fmSelected
                    FileRow(
                        item = f, selected = selected, checkable = vm.fmSelected.isNotEmpty(),
                        onClick = {
                            when {
                                f.isDir -> vm.fmLoad(f.path)
                                // Same extension set that fileIcon maps to the article icon.
                                // Extensions outside every set hit the empty else branch, so a tap
                                // on them does nothing.
                                f.extension in setOf("txt", "log", "conf", "prop", "xml", "json", "sh", "rc", "md") ->
                                    vm.fmOpenText(f).also { onOpenEditor() }
                                // The inspector reads the tapped file through the view model.
                                f.extension in setOf("apk", "apks", "xapk") ->
                                    vm.fmOpenApk(f).also { onOpenApkInspector() }
                                else -> {}
                            }
                        },
                        onLongClick = { vm.fmToggleSelect(f.path) },
                    )
                }
            }
            else -> EmptyState(Ico.folder, "目录为空", "当前目录没有匹配的文件")
        }

        // ── 底部批量操作条
        val selItem = vm.fmItems.firstOrNull { it.path in vm.fmSelected }
        // selItem is the first selected entry in the view model's unsorted listing order, not in
        // displayed order. With several items selected, the install and extract menu entries
        // depend on that one item.
        FmBottomBar(
            model = vm,
            selItem = selItem,
            onDelete = { confirmDelete = true },
            onInstall = { selItem?.let { apkToInstall = it } },
            onExtract = { vm.fmExtractSelected() },
            onRename = {
                vm.fmItems.firstOrNull { it.path in vm.fmSelected }?.let {
                    // pendingAction is set in the same click handler as inputDialog, so the dialog
                    // always opens with the matching action. The dialog's prefilled name comes
                    // from the first selected item.
                    pendingAction = "rename"
                    inputDialog = "重命名" to it.name
                }
            },
            onChmod = {
                vm.fmItems.firstOrNull { it.path in vm.fmSelected }?.let {
                    // Prefilled with the item's current mode string, so the user edits the
                    // existing value rather than typing from nothing.
                    pendingAction = "chmod"
                    inputDialog = "修改权限（如 755）" to it.mode
                }
            },
            onProperties = { vm.fmItems.firstOrNull { it.path in vm.fmSelected }?.let { vm.fmShowProperties(it) } },
        )
    }

    // ── 输入弹窗
    inputDialog?.let { (title, initial) ->
        InputDialog(title, initial,
            onDismiss = { inputDialog = null },
            onConfirm = { text ->
                when (pendingAction) {
                    "rename" -> vm.fmRenameSelected(text)
                    "chmod" -> vm.fmChmodSelected(text)
                    "mkdir" -> vm.fmNewFolder(text)
                    "newfile" -> vm.fmNewFile(text)
                }
                inputDialog = null
            })
    }

    // ── 安装 APK 确认
    apkToInstall?.let { apk ->
        ConfirmDialog(
            "安装 ${apk.name}",
            "将通过 root 调用 pm install -r 安装到当前用户。仅安装可信 APK。",
            "安装", true,
            onConfirm = { vm.fmInstallApk(apk); apkToInstall = null },
            onDismiss = { apkToInstall = null },
        )
    }

    // ── 删除确认
    if (confirmDelete) {
        // The title reads fmSelected.size each time it recomposes. The flag is cleared before
        // fmDeleteSelected runs, so the dialog closes even if that call changes state.
        ConfirmDialog(
            "删除 ${vm.fmSelected.size} 项",
            "将直接从磁盘删除，root 文件不可恢复。确定继续吗？",
            "删除", true,
            onConfirm = { confirmDelete = false; vm.fmDeleteSelected() },
            onDismiss = { confirmDelete = false },
        )
    }
}

/**
 * Wraps Paths.BASE so the chip label path and the click target read the same source.
 */
private fun basePath(): String = Paths.BASE

// ── 子组件 ────────────────────────────────────────────────────────────────────

@Composable
private fun PathChip(label: String, path: String, onClick: () -> Unit) {
    // A pill-shaped chip. The clip comes before the background and border so both follow the
    // rounded shape, and the inner padding comes after the click modifier so the whole pill is
    // tappable.
    Text(
        label,
        style = MaterialTheme.typography.labelSmall,
        color = Palette.muted,
        modifier = Modifier.padding(end = 7.dp).clip(RoundedCornerShape(50))
            .background(Palette.controlBg)
            .border(1.dp, Palette.controlBorder, RoundedCornerShape(50))
            .clickableNoRipple(onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
    )
}

/**
 * One listing row. A tap and a long press are separate callbacks, and the checkbox column appears
 * only when checkable, which the caller sets while any item is selected.
 */
@Composable
private fun FileRow(
    modifier: Modifier = Modifier,
    item: FileManagerRepo.FileItem,
    selected: Boolean,
    checkable: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // The selected tint is drawn before combinedClickable and padding, so it spans the full row
    // width, padding included.
    Row(
        modifier
            .fillMaxWidth()
            .background(if (selected) Palette.primary.copy(alpha = 0.10f) else Color.Transparent)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 18.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Once a selection exists, every row gains a 20 dp box plus a 9 dp spacer, which shifts
        // the icons right by 29 dp.
        if (checkable) {
            Box(
                modifier = Modifier.size(20.dp).clip(RoundedCornerShape(6.dp))
                    .background(if (selected) Palette.primary else Palette.track)
                    .border(1.dp, if (selected) Palette.primary else Palette.controlBorder, RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center,
            ) { if (selected) Icon(Ico.check, null, tint = Color.White, modifier = Modifier.size(13.dp)) }
            Spacer(Modifier.width(9.dp))
        }
        // 图标
        Box(
            Modifier.size(38.dp).clip(RoundedCornerShape(12.dp))
                .background(fileTint(item).copy(alpha = 0.13f)),
            contentAlignment = Alignment.Center,
        ) { Icon(fileIcon(item), null, tint = fileTint(item), modifier = Modifier.size(19.dp)) }
        Spacer(Modifier.width(11.dp))
        // The weight(1f) takes the space left over, so long names ellipsize while the chevron on
        // folders keeps its place.
        Column(Modifier.weight(1f)) {
            Text(item.name, color = Palette.text,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Folders show their mode because their size is not meaningful here. Files show the
            // formatted size and modified date from Fmt.
            Text(
                if (item.isDir) "文件夹 · ${item.mode}"
                else "${Fmt.bytes(item.size)} · ${Fmt.date(item.modified)}",
                color = Palette.faint,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        if (item.isDir) Icon(Ico.chevron, null, tint = Palette.faint, modifier = Modifier.size(16.dp))
    }
}

/**
 * Checked top to bottom, so a directory is always a folder icon whatever its name. Unknown
 * extensions share the text-file icon.
 */
private fun fileIcon(item: FileManagerRepo.FileItem): ImageVector = when {
    item.isDir -> Ico.folder
    item.extension in setOf("txt", "log", "conf", "prop", "xml", "json", "sh", "rc", "md") -> Ico.article
    item.extension in setOf("apk", "apks", "xapk") -> Ico.android
    // Archive and image types share one icon. The same group is tinted violet by fileTint.
    item.extension in setOf("zip", "tar", "gz", "tgz", "7z", "br", "img", "bin") -> Ico.extension
    else -> Ico.article
}

/**
 * Gives the tint for both the icon and its 13%-alpha background in FileRow.
 */
private fun fileTint(item: FileManagerRepo.FileItem): Color = when {
    item.isDir -> Palette.primary
    // Only "apk" is green. "apks" and "xapk" get the android icon from fileIcon but fall through
    // to amber here.
    item.extension == "apk" -> Palette.green
    item.extension in setOf("img", "bin", "zip", "tar", "gz", "tgz", "7z", "br") -> Palette.violet
    else -> Palette.amber
}

/**
 * Shows one of three mutually exclusive action sets, and selection takes priority over the
 * clipboard. Confirm-type actions go through callbacks to the screen's dialogs, while copy, cut,
 * paste and navigation call the view model directly.
 */
@Composable
private fun FmBottomBar(
    model: MainViewModel,
    selItem: FileManagerRepo.FileItem?,
    onDelete: () -> Unit,
    onInstall: () -> Unit,
    onExtract: () -> Unit,
    onRename: () -> Unit,
    onChmod: () -> Unit,
    onProperties: () -> Unit,
) {
    Box(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Palette.barTop)
                .border(1.dp, Palette.controlBorder, RoundedCornerShape(20.dp))
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            // With anything selected, copy and cut hand the selection to the view model clipboard.
            // Delete only raises the confirmation flag in the parent.
            if (model.fmSelected.isNotEmpty()) {
                // 多选模式：复制/剪切/删除/更多
                FmAction("复制", Ico.copy, Palette.primary) { model.fmCopySelected() }
                FmAction("剪切", Ico.upload, Palette.violet) { model.fmCutSelected() }
                FmAction("删除", Ico.delete, Palette.red, onDelete)
                Box {
                    // This menu state is remembered inside the selection branch. When the
                    // selection empties, the branch leaves composition and the next selection
                    // starts with the menu closed.
                    val moreOpen = remember { mutableStateOf(false) }
                    FmAction("更多", Ico.more, Palette.muted) { moreOpen.value = true }
                    DropdownMenu(expanded = moreOpen.value, onDismissRequest = { moreOpen.value = false }, modifier = Modifier.background(Palette.surfaceHigh)) {
                        // Decided by selItem alone. If the first selected item is an apk, the
                        // entry appears even when other selected items are not apks.
                        if (selItem?.extension == "apk") DropdownMenuItem(
                            text = { Text("安装 APK") },
                            onClick = { moreOpen.value = false; onInstall() })
                        // This extension set differs from the one fileIcon uses for archives, so
                        // "7z" and "br" files show the archive icon without this entry.
                        if (selItem?.extension in setOf("zip", "tar", "gz", "tgz", "md5")) DropdownMenuItem(
                            text = { Text("解压到当前目录") },
                            onClick = { moreOpen.value = false; onExtract() })
                        DropdownMenuItem(text = { Text("重命名") }, onClick = { moreOpen.value = false; onRename() })
                        DropdownMenuItem(text = { Text("修改权限") }, onClick = { moreOpen.value = false; onChmod() })
                        DropdownMenuItem(text = { Text("属性") }, onClick = { moreOpen.value = false; onProperties() })
                        DropdownMenuItem(text = { Text("全选") }, onClick = { moreOpen.value = false; model.fmSelectAll() })
                    }
                }
            } else if (model.fmClipboard.isNotEmpty()) {
                // 有剪贴板：提示 + 粘贴/取消
                Text(
                    "剪贴板 ${model.fmClipboard.size} 项（${if (model.fmClipCut) "剪切" else "复制"}）",
                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                    color = Palette.muted, style = MaterialTheme.typography.labelSmall,
                )
                // Paste and cancel both go to the view model. The label above reads fmClipCut to
                // show whether the clipboard came from cut or copy.
                FmAction("粘贴", Ico.save, Palette.green) { model.fmPaste() }
                FmAction("取消", Ico.delete, Palette.faint) { model.fmCancelClipboard() }
            } else {
                // With no selection and an empty clipboard, the bar offers only up, refresh and
                // select-all.
                FmAction("上一级", Ico.back, Palette.muted) { model.fmUp() }
                FmAction("刷新", Ico.refresh, Palette.primary) { model.fmLoad() }
                FmAction("全选", Ico.check, Palette.violet) { model.fmSelectAll() }
            }
        }
    }
}

/**
 * Icon-over-label button. The shape is clipped before the click modifier, so the touch area
 * matches the rounded bounds.
 */
@Composable
private fun FmAction(label: String, vec: ImageVector, tint: Color, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .clickableNoRipple(onClick)
            .padding(horizontal = 12.dp, vertical = 5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(vec, null, tint = tint, modifier = Modifier.size(18.dp))
        Text(label, color = tint, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Single-line text prompt. It returns the edited text through onConfirm and leaves closing to the
 * caller, which sets inputDialog to null.
 */
@Composable
private fun InputDialog(
    title: String,
    initial: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Keyed on initial, so opening the dialog with a different prefill, such as renaming another
    // item, resets the field instead of keeping old text.
    var text by remember(initial) { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onConfirm(text) },
                colors = ButtonDefaults.textButtonColors(contentColor = Palette.primary),
            ) { Text("确定") }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                colors = ButtonDefaults.textButtonColors(contentColor = Palette.muted),
            ) { Text("取消") }
        },
        title = { Text(title, style = MaterialTheme.typography.titleLarge, color = Palette.text) },
        text = {
            BasicTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(
                    color = Palette.text, fontSize = 15.sp,
                    fontFamily = FontFamily.Monospace,
                ),
                cursorBrush = SolidColor(Palette.primary),
                singleLine = true,
            )
        },
        shape = RoundedCornerShape(24.dp),
        containerColor = Palette.surfaceHigh,
    )
}

/**
 * Click handler with no visual press feedback: indication is null. A new interaction source is
 * created each time the modifier is built.
 */
private fun Modifier.clickableNoRipple(onClick: () -> Unit) =
    this.clickable(interactionSource = MutableInteractionSource(), indication = null, onClick = onClick)
