/*
 * Lists the installed apps held by the view model. Tapping a card opens its actions, which go
 * through vm.appAction; clearing data and uninstalling wait for a ConfirmDialog first. The list is
 * loaded once on entering (cached by the view model) and reloaded by the refresh button.
 */
package com.fentero.toolbox.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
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

import com.fentero.toolbox.core.AppEntry
import com.fentero.toolbox.ui.AppAction
import com.fentero.toolbox.ui.ConfirmDialog
import com.fentero.toolbox.ui.EmptyState
import com.fentero.toolbox.ui.GhostButton
import com.fentero.toolbox.ui.GlassCard
import com.fentero.toolbox.ui.Ico
import com.fentero.toolbox.ui.MainViewModel
import com.fentero.toolbox.ui.Palette
import com.fentero.toolbox.ui.Pill
import com.fentero.toolbox.ui.TopHeader

/** 应用管理：冻结/解冻、停止、清数据、卸载、提取 APK。 */
@Composable
fun AppsScreen(vm: MainViewModel) {
    // Package whose actions are showing; tapping another card moves them there.
    var expanded by remember { mutableStateOf<String?>(null) }
    // Clear data and uninstall wait here for confirmation.
    var pending by remember { mutableStateOf<Pair<AppEntry, AppAction>?>(null) }
    LaunchedEffect(Unit) { vm.loadApps() }

    Column(Modifier.fillMaxSize()) {
        TopHeader("应用管理", if (vm.appsLoading) "正在读取…" else "${vm.apps.size} 个应用") {
            IconButton(onClick = { vm.loadApps(force = true) }) { Icon(Ico.refresh, "刷新") }
        }
        when {
            vm.appsLoading && vm.apps.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Palette.primary)
            }
            vm.apps.isEmpty() -> EmptyState(Ico.apps, "没有读取到应用", "点右上角刷新重试。")
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 18.dp, top = 6.dp, end = 18.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(vm.apps, key = { it.pkg }) { app ->
                    AppCard(
                        app,
                        open = expanded == app.pkg,
                        onToggle = { expanded = if (expanded == app.pkg) null else app.pkg },
                        onAction = { action ->
                            if (action == AppAction.CLEAR || action == AppAction.UNINSTALL) pending = app to action
                            else vm.appAction(app, action)
                        },
                    )
                }
            }
        }
    }

    pending?.let { (app, action) ->
        val uninstall = action == AppAction.UNINSTALL
        ConfirmDialog(
            if (uninstall) "卸载 ${app.label}" else "清除 ${app.label} 数据",
            if (uninstall) "将为当前用户卸载 ${app.pkg}（pm uninstall --user 0）。系统应用可通过重新安装恢复。"
            else "将清除 ${app.pkg} 的全部数据与缓存，此操作不可撤销。",
            confirmLabel = if (uninstall) "卸载" else "清除",
            danger = true,
            onConfirm = { vm.appAction(app, action); pending = null },
            onDismiss = { pending = null },
        )
    }
}

@Composable
private fun AppCard(app: AppEntry, open: Boolean, onToggle: () -> Unit, onAction: (AppAction) -> Unit) {
    GlassCard(Modifier.clip(RoundedCornerShape(20.dp)).clickable(onClick = onToggle)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val tint = if (app.enabled) Palette.primary else Palette.faint
            Box(
                Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(tint.copy(alpha = 0.13f)),
                contentAlignment = Alignment.Center,
            ) { Icon(Ico.android, null, Modifier.size(20.dp), tint = tint) }
            Spacer(Modifier.width(11.dp))
            Column(Modifier.weight(1f)) {
                Text(app.label, style = MaterialTheme.typography.titleMedium, color = Palette.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    "${app.pkg} · ${app.versionName}",
                    style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
                    color = Palette.faint, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            if (!app.enabled) { Pill("已冻结", Palette.amber); Spacer(Modifier.width(6.dp)) }
            Pill(if (app.system) "系统" else "用户", if (app.system) Palette.violet else Palette.green)
        }
        if (open) {
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (app.enabled) GhostButton("冻结", Modifier.weight(1f), Ico.block, tint = Palette.amber) { onAction(AppAction.FREEZE) }
                else GhostButton("解冻", Modifier.weight(1f), Ico.unlock, tint = Palette.green) { onAction(AppAction.UNFREEZE) }
                GhostButton("停止", Modifier.weight(1f), Ico.power, tint = Palette.primary) { onAction(AppAction.STOP) }
                GhostButton("提取", Modifier.weight(1f), Ico.download, tint = Palette.violet) { onAction(AppAction.EXTRACT) }
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GhostButton("清除数据", Modifier.weight(1f), Ico.clean, tint = Palette.amber) { onAction(AppAction.CLEAR) }
                GhostButton("卸载", Modifier.weight(1f), Ico.delete, tint = Palette.red) { onAction(AppAction.UNINSTALL) }
            }
        }
    }
}
