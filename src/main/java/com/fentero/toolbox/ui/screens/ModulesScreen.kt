/*
 * Shows the installed modules held by MainViewModel as a list of cards, with actions to install a
 * module from a picked ZIP, open the store, refresh, toggle and delete. The screen keeps only the
 * pending-delete selection itself. The module list is read from vm.modules, so every action goes
 * through the view model and the screen recomposes when that list changes. Modules load once on
 * first composition and again whenever the refresh button is tapped. Deletion takes two steps: a
 * card's delete button only sets deleteTarget, and removeModule runs after the dialog is
 * confirmed.
 */
package com.fentero.toolbox.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import com.fentero.toolbox.core.ModuleInfo
import com.fentero.toolbox.ui.ConfirmDialog
import com.fentero.toolbox.ui.EmptyState
import com.fentero.toolbox.ui.GlassCard
import com.fentero.toolbox.ui.GradientButton
import com.fentero.toolbox.ui.Ico
import com.fentero.toolbox.ui.MainViewModel
import com.fentero.toolbox.ui.Palette
import com.fentero.toolbox.ui.Pill
import com.fentero.toolbox.ui.TopHeader
import com.fentero.toolbox.ui.ToggleSwitch

@Composable
fun ModulesScreen(vm: MainViewModel, onBack: () -> Unit, onOpenModuleStore: () -> Unit) {
    // Module awaiting delete confirmation; null hides the dialog
    var deleteTarget by remember { mutableStateOf<ModuleInfo?>(null) }
    // The picker returns null when the user cancels, and then nothing is installed; a chosen Uri
    // goes straight to installModule.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? -> uri?.let { vm.installModule(it) } }
    // Keyed on Unit, so the load runs once when the screen enters composition rather than on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadModules() }

    Column(Modifier.fillMaxSize()) {
        // The subtitle count is read from vm.modules on each recomposition, so it follows the list
        // after installs or removals.
        TopHeader("Magisk 模块", "${vm.modules.size} 个已安装模块", onBack) {
            IconButton(onClick = { picker.launch(arrayOf("application/zip", "application/octet-stream", "*/*")) }) { Icon(Ico.upload, null) }
            IconButton(onClick = onOpenModuleStore) { Icon(Ico.module, null) }
            IconButton(onClick = { vm.loadModules() }) { Icon(Ico.module, null) }
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp)) {
            // Launches the same picker with the same types as the header upload button.
            GradientButton("安装模块 ZIP", Modifier.fillMaxWidth(), icon = Ico.upload, onClick = { picker.launch(arrayOf("application/zip", "application/octet-stream", "*/*")) })
            Spacer(Modifier.height(10.dp))
            Text("模块会在下次重启后生效。刷入模块前建议先做一次完整备份。", color = Palette.faint, style = MaterialTheme.typography.labelSmall)
        }
        // The empty state replaces the whole list whenever vm.modules has no entries.
        if (vm.modules.isEmpty()) EmptyState(Ico.module, "没有可用的模块", "如果手机没有安装 Magisk / KernelSU / APatch，模块列表会为空。")
        else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keying by dir keeps each card's identity stable across reloads; dir values must be
            // unique, since LazyColumn rejects duplicate keys.
            items(vm.modules, key = { it.dir }) { module ->
                ModuleCard(module, onToggle = { vm.toggleModule(module, it) }, onDelete = { deleteTarget = module })
            }
        }
    }

    // The dialog shows while deleteTarget is set; confirm and dismiss both clear it, and confirm
    // calls removeModule first.
    deleteTarget?.let { module ->
        ConfirmDialog("删除模块", "确定删除「${module.name}」吗？模块目录会被直接移除，重启后生效。", confirmLabel = "删除", danger = true, onConfirm = { vm.removeModule(module); deleteTarget = null }, onDismiss = { deleteTarget = null })
    }
}

/**
 * Renders one module. Disabled modules get a faint icon tint instead of violet, and the card holds
 * no state of its own, so everything shown follows the passed ModuleInfo.
 */
@Composable
private fun ModuleCard(module: ModuleInfo, onToggle: (Boolean) -> Unit, onDelete: () -> Unit) {
    GlassCard(padding = 15) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background((if (module.disabled) Palette.faint else Palette.violet).copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) { Icon(Ico.module, null, Modifier.size(20.dp), tint = if (module.disabled) Palette.faint else Palette.violet) }
            Spacer(Modifier.width(11.dp))
            Column(Modifier.weight(1f)) {
                Text(module.name, style = MaterialTheme.typography.titleMedium, color = Palette.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    buildString {
                        // Example: version 1.2 by author Foo gives "v1.2 · Foo"; a blank version
                        // drops the prefix, and a blank author falls back to the module id.
                        if (module.version.isNotBlank()) append("v${module.version} · ")
                        append(module.author.ifBlank { module.id })
                    },
                    style = MaterialTheme.typography.labelSmall,
                    color = Palette.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Checked is the inverse of disabled, so onToggle receives true when the user asks to
            // enable the module.
            ToggleSwitch(checked = !module.disabled, onChange = onToggle)
        }
        Spacer(Modifier.height(9.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Exactly one of the enabled or disabled pills always appears; the remove and update
            // pills are added independently and may both show.
            if (module.disabled) Pill("已禁用", Palette.amber) else Pill("已启用", Palette.green)
            if (module.removePending) { Spacer(Modifier.width(6.dp)); Pill("重启后移除", Palette.red) }
            if (module.updatePending) { Spacer(Modifier.width(6.dp)); Pill("待更新", Palette.primary) }
            // The weighted spacer pushes the id and delete button to the right end of the row.
            Spacer(Modifier.weight(1f))
            Text(module.id, color = Palette.faint, style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace), maxLines = 1)
            // Only reports the tap through onDelete; the caller decides whether to ask for
            // confirmation.
            IconButton(onClick = onDelete, modifier = Modifier.size(32.dp)) { Icon(Ico.module, null) }
        }
    }
}
