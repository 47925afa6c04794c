/*
 * Builds the settings screen as one vertically scrolling column of sections, and renders the
 * cache-clearing confirmation after that column. Theme choices are read from ThemeController (mode
 * and appearance), and card taps write back through setMode and setAppearance with the current
 * context. Device and root data come from vm.device, and the action buttons call into the view
 * model. StorageContent receives the folder picker launcher and the confirmClearCache flag with
 * its setter. A picked tree URI is turned into a filesystem path before vm.updateOutputPath saves
 * it.
 */
package com.fentero.toolbox.ui.screens

import android.content.Intent
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.fentero.toolbox.core.OutputStore
import com.fentero.toolbox.core.Paths
import com.fentero.toolbox.ui.Appearance
import com.fentero.toolbox.ui.ConfirmDialog
import com.fentero.toolbox.ui.GhostButton
import com.fentero.toolbox.ui.GlassCard
import com.fentero.toolbox.ui.GradientButton
import com.fentero.toolbox.ui.Grad
import com.fentero.toolbox.ui.Ico
import com.fentero.toolbox.ui.InfoRow
import com.fentero.toolbox.ui.LogoMark
import com.fentero.toolbox.ui.MainViewModel
import com.fentero.toolbox.ui.Palette
import com.fentero.toolbox.ui.Pill
import com.fentero.toolbox.ui.SectionHeader
import com.fentero.toolbox.ui.ThemeController
import com.fentero.toolbox.ui.TopHeader
import com.fentero.toolbox.ui.UiMode

/** 设置页：界面模式、外观、存储与输出、关于 */
@Composable
fun AboutScreen(vm: MainViewModel, onBack: () -> Unit) {
    // vm.device can be null while detection is still running, so every use below goes through ?.
    // and falls back to placeholder text or the "not granted" look.
    val device = vm.device
    val context = LocalContext.current
    // These two values are read on every composition, and each card's selected flag compares
    // against them, so exactly one card per row is highlighted when the value matches an enum
    // constant.
    val uiMode = ThemeController.mode        // 界面模式（柔光玻璃/莫奈取色）
    val appearance = ThemeController.appearance       // 外观（日间/夜间）

    // This flag belongs to this screen. StorageContent only gets its value and a setter, and the
    // dialog at the end of the function is emitted only while it is true.
    var confirmClearCache by remember { mutableStateOf(false) }
    // The launcher is created at composition and passed down to StorageContent. A null uri means
    // the picker returned nothing, so the callback does nothing and keeps the current output path.
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // pathFromTreeUri returning null rejects the choice. The user gets a hint, and neither
            // the permission nor the path is stored.
            val path = OutputStore.pathFromTreeUri(uri)
            if (path == null) {
                vm.notify("请选择内部存储或 SD 卡中的目录")
            } else {
                // The read and write grant is persisted so the tree URI can still be used later.
                // Any Throwable from this call is swallowed, so the path is saved even when
                // persisting fails.
                try {
                    context.contentResolver.takePersistableUriPermission(
                        uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                } catch (_: Throwable) {}
                // The output path is only updated after a non-null path was derived from the URI.
                vm.updateOutputPath(path)
            }
        }
    }
    // Because the key is Unit, the cache size is refreshed once when the screen enters
    // composition, not on each recomposition.
    LaunchedEffect(Unit) { vm.refreshCacheSize() }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 26.dp)
    ) {
        TopHeader("设置", "界面模式 · 关于", onBack)

        SectionHeader("界面模式", Modifier.padding(horizontal = 18.dp))
        GlassCard(Modifier.padding(horizontal = 18.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Both cards use weight(1f), so the row splits its width equally between them.
                UiModeCard(
                    title = "柔光玻璃",
                    subtitle = "默认 · 蓝紫玻璃",
                    icon = Ico.bolt,
                    selected = uiMode == UiMode.GLASS,
                    enabled = true,
                    modifier = Modifier.weight(1f)
                ) { ThemeController.setMode(context, UiMode.GLASS) }
                // The Monet card is disabled when MonetSupported is false. Its clickable then
                // ignores taps, and the subtitle switches to the version requirement.
                UiModeCard(
                    title = "莫奈取色",
                    subtitle = if (ThemeController.MonetSupported) "跟随壁纸取色" else "需要 Android 12+",
                    icon = Ico.palette,
                    selected = uiMode == UiMode.MONET,
                    enabled = ThemeController.MonetSupported,
                    modifier = Modifier.weight(1f)
                ) { ThemeController.setMode(context, UiMode.MONET) }
            }
            Spacer(Modifier.height(10.dp))
            // This note checks Build.VERSION.SDK_INT against S directly rather than
            // MonetSupported, so its wording depends only on the OS level.
            Text(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    "莫奈取色使用系统 Material You 动态色，切换后立即生效并保留设置。"
                else
                    "当前系统低于 Android 12，只能使用柔光玻璃模式。",
                color = Palette.faint,
                style = MaterialTheme.typography.labelSmall
            )
        }

        SectionHeader("外观模式", Modifier.padding(horizontal = 18.dp))
        GlassCard(Modifier.padding(horizontal = 18.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Both appearance cards are always enabled, and appearance is set independently of
                // the UI mode chosen above.
                UiModeCard(
                    title = "日间",
                    subtitle = "明亮柔光玻璃",
                    icon = Ico.lightMode,
                    selected = appearance == Appearance.DAY,
                    enabled = true,
                    modifier = Modifier.weight(1f)
                ) { ThemeController.setAppearance(context, Appearance.DAY) }
                UiModeCard(
                    title = "夜间",
                    subtitle = "深色护眼",
                    icon = Ico.darkMode,
                    selected = appearance == Appearance.NIGHT,
                    enabled = true,
                    modifier = Modifier.weight(1f)
                ) { ThemeController.setAppearance(context, Appearance.NIGHT) }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "外观与取色相互独立，可组合成「柔光玻璃 + 夜间」或「莫奈取色 + 日间」。",
                color = Palette.faint,
                style = MaterialTheme.typography.labelSmall
            )
        }

        SectionHeader("存储与输出", Modifier.padding(horizontal = 18.dp))
        GlassCard(Modifier.padding(horizontal = 18.dp)) {
            // The trailing lambda is the setter StorageContent uses to raise or clear
            // confirmClearCache.
            StorageContent(vm, folderPicker, confirmClearCache) { confirmClearCache = it }
        }

        SectionHeader("关于", Modifier.padding(horizontal = 18.dp))
        // Modifier order matters here. clip comes before background so the gradient follows the
        // 26.dp corners, the border reuses the same shape, and the final padding insets only the
        // content.
        Box(
            Modifier
                .padding(horizontal = 18.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(26.dp))
                .background(Brush.linearGradient(listOf(Palette.primary.copy(alpha = 0.14f), Palette.violet.copy(alpha = 0.14f))))
                .border(1.dp, Palette.glassBorder, RoundedCornerShape(26.dp))
                .padding(22.dp)
        ) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LogoMark(52)
                    Spacer(Modifier.width(14.dp))
                    Column {
                        Text("大肥鱼工具箱", color = Palette.text, style = MaterialTheme.typography.titleLarge)
                        Text("FatFish · Root Toolkit", color = Palette.muted, style = MaterialTheme.typography.bodySmall)
                    }
                }
                Spacer(Modifier.height(16.dp))
                Text(
                    "面向已 root 设备的本地刷机与维护工具箱：分区备份、镜像刷写、模块管理、应用控制、终端与系统调试，所有命令都在本机通过 su 执行。",
                    color = Palette.muted,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    Pill("1.5.0", Palette.primary)
                    Pill("离线运行", Palette.green)
                    Pill("无需联网", Palette.violet)
                }
            }
        }

        SectionHeader("Root 状态", Modifier.padding(horizontal = 18.dp))
        GlassCard(Modifier.padding(horizontal = 18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // granted is true only when device, root and granted are all present and true. Any
                // null along the chain counts as not granted and selects the red styling.
                val granted = device?.root?.granted == true
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background((if (granted) Palette.green else Palette.red).copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center
                ) { Icon(Ico.shield, null, Modifier.size(20.dp), tint = if (granted) Palette.green else Palette.red) }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // While device or root is null, the label falls back to the "detecting" text.
                    Text(device?.root?.label ?: "检测中…", color = Palette.text, style = MaterialTheme.typography.titleMedium)
                    Text(
                        if (granted) "已获得超级用户权限" else "尚未获得 root 权限",
                        color = Palette.muted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // The != true check also shows the re-request button while device is still null, not
            // only when root was refused.
            if (device?.root?.granted != true) {
                Spacer(Modifier.height(12.dp))
                GhostButton("重新请求授权", Modifier.fillMaxWidth(), Ico.shield, Palette.amber) { vm.requestRootAgain() }
            }
        }

        SectionHeader("功能", Modifier.padding(horizontal = 18.dp))
        GlassCard(Modifier.padding(horizontal = 18.dp)) { FeaturesContent() }

        SectionHeader("文件位置", Modifier.padding(horizontal = 18.dp))
        GlassCard(Modifier.padding(horizontal = 18.dp)) { FileLocationContent() }

        SectionHeader("风险提示", Modifier.padding(horizontal = 18.dp))
        GlassCard(Modifier.padding(horizontal = 18.dp)) { RiskContent() }

        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Export is always clickable. Whether device info exists is left to
            // vm.exportDeviceInfo.
            GradientButton("导出设备信息", Modifier.weight(1f), Ico.save) { vm.exportDeviceInfo() }
            GhostButton("分享摘要", Modifier.weight(1f), Ico.copy) {
                // vm.device is read again at click time instead of reusing the device value
                // captured during composition, so the summary reflects the latest detection.
                val d = vm.device
                // With no device yet, the share button does nothing.
                if (d != null) {
                    // The summary text joins brand and model, Android version with API level, ABI,
                    // root label, SELinux state and the number of entries in vm.partitions.
                    vm.share("大肥鱼工具箱 设备摘要", "${d.brand} ${d.model}\nAndroid ${d.android} (API ${d.sdk})\n${d.abi}\nRoot: ${d.root.label}\nSELinux: ${d.selinux}\n分区: ${vm.partitions.size}")
                }
            }
        }

        Spacer(Modifier.height(22.dp))
        Text(
            "大肥鱼工具箱 1.5.0 · built with Jetpack Compose",
            Modifier.fillMaxWidth(),
            color = Palette.faint,
            style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
            textAlign = TextAlign.Center
        )
        Text(
            "液态玻璃：Haze (Apache-2.0) · github.com/chrisbanes/haze",
            Modifier.fillMaxWidth(),
            color = Palette.faint,
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center
        )
        Text(
            "镜像：Magisk magiskboot (GPLv3) · AOSP lpmake (Apache-2.0)",
            Modifier.fillMaxWidth(), color = Palette.faint, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center
        )
        Text(
            "拆包：payload-dumper-go (Apache-2.0) · github.com/ssut/payload-dumper-go",
            Modifier.fillMaxWidth(), color = Palette.faint, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center
        )
        Text(
            "由 Jane Doe 构建 · 仅在你的设备上运行",
            Modifier.fillMaxWidth(),
            color = Palette.faint,
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center
        )
    }

    // The dialog is emitted after the Column, so it is not part of the scrolling content. Confirm
    // clears the flag before calling clearCache, and dismiss only clears the flag.
    if (confirmClearCache) {
        ConfirmDialog(
            title = "清理工具箱缓存",
            message = "会删除应用缓存中的 OTA 副本、拆包临时文件等，不会删除输出目录里的成品，也不会删除备份。",
            confirmLabel = "清理",
            danger = true,
            onConfirm = { confirmClearCache = false; vm.clearCache() },
            onDismiss = { confirmClearCache = false }
        )
    }
}

/**
 * Draws a fixed list of feature rows with no state or input. Adding a feature means adding one
 * FeatureLine call with its own title, subtitle, icon and accent color.
 */
@Composable
private fun FeaturesContent() {
    FeatureLine("分区与镜像", "读取 /dev/block · 单分区备份 / dd 刷写", Ico.storage, Palette.primary)
    FeatureLine("A/B 槽位与刷写", "set-active / 当前槽位查询 / 刷前后镜像校验（SHA-256）", Ico.retry, Palette.green)
    FeatureLine("LP 逻辑分区", "摆放 super 内逻辑分区，写 dm-linear 表刷写", Ico.layers, Palette.violet)
    FeatureLine("打包/合包镜像", "AOSP lpmake 打新 super · macOS 未签名 .img 的格式检测", Ico.logcat, Palette.cyan)
    FeatureLine("OTA 拆分 / 解 payload", "拆包 ZIP · 解 A/B payload.bin（内置 payload-dumper-go）", Ico.download, Palette.primaryDeep)
    FeatureLine("备份 / 还原", "镜像 .img · A/B 一键 boot/init_boot 还原", Ico.backup, Palette.amber)
    FeatureLine("模块管理", "启用 / 禁用 / 卸载 + 删除（覆盖式卸载）", Ico.module, Palette.green)
    FeatureLine("应用控制", "卸载 / 安装 / 禁用 / 清数据 / 批量卸", Ico.apps, Palette.cyan)
    FeatureLine("终端命令", "su 执行 + 历史 Shell/ADB 预设", Ico.terminal, Palette.violet)
    FeatureLine("日志 / SELinux", "logcat 过滤复制 · 可安全放行", Ico.logcat, Palette.amber)
}

/** Where the app writes its files; the output folder entries follow the chosen output path. */
@Composable
private fun FileLocationContent() {
    InfoRow("输出目录", Paths.BASE, true)
    InfoRow("分区备份", Paths.BACKUP_DIR, true)
    InfoRow("提取的 APK", Paths.APK_DIR, true)
    InfoRow("日志", Paths.LOG_DIR, true)
    InfoRow("内置工具", "/data/local/tmp/fentero", true)
}

/** Fixed warnings about writing partitions on a rooted device. */
@Composable
private fun RiskContent() {
    listOf(
        "刷写分区、恢复镜像和擦除操作不可撤销，刷错可能导致无法开机。",
        "动手前先备份 boot / init_boot / vbmeta 等关键分区，并把备份拷到电脑。",
        "只刷入与本机型号、版本匹配的镜像和来源可信的模块。",
        "SELinux 宽容、无线 ADB 会降低安全性，用完请及时恢复。",
    ).forEach { line ->
        Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
            Icon(Ico.warning, null, Modifier.padding(top = 2.dp).size(14.dp), tint = Palette.amber)
            Spacer(Modifier.width(8.dp))
            Text(line, color = Palette.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Draws one feature row: a 32.dp rounded tile filled with the accent color at 13% alpha, holding
 * the full-color icon, followed by a title line and a muted subtitle line.
 */
@Composable
private fun FeatureLine(title: String, subtitle: String, icon: ImageVector, color: Color) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(32.dp).clip(RoundedCornerShape(10.dp)).background(color.copy(alpha = 0.13f)),
            contentAlignment = Alignment.Center
        ) { Icon(icon, null, Modifier.size(17.dp), tint = color) }
        Spacer(Modifier.width(11.dp))
        Column {
            Text(title, color = Palette.text, style = MaterialTheme.typography.bodyLarge)
            Text(subtitle, color = Palette.muted, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** 外观/取色的可选卡片（选中高亮；不可选时变暗）。 */
@Composable
private fun UiModeCard(
    title: String,
    subtitle: String,
    icon: ImageVector,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // One shape instance is shared by clip and border so the outline exactly matches the clipped
    // background.
    val shape = RoundedCornerShape(18.dp)
    // The caller's modifier comes first so the weight from the Row applies to the card's outer
    // bounds. clickable sits after clip and before padding, so the whole padded card is the touch
    // target and its ripple is clipped to the rounded shape.
    Column(
        modifier
            .clip(shape)
            .background(
                if (selected)
                    Brush.linearGradient(Grad.primary)
                else
                    Brush.verticalGradient(listOf(Palette.controlBg, Palette.cardBottom))
            )
            .border(1.dp, if (selected) Color.White.copy(alpha = 0.55f) else Palette.controlBorder, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(13.dp)
    ) {
        Box(
            Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(10.dp))
                .background((if (selected) Color.White else Palette.primary).copy(alpha = if (selected) 0.22f else 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, null, Modifier.size(18.dp), tint = if (selected) Color.White else Palette.primary)
        }
        Spacer(Modifier.height(9.dp))
        Text(title, color = if (selected) Color.White else Palette.text, style = MaterialTheme.typography.titleMedium)
        Text(
            subtitle,
            color = when {
                selected -> Color.White.copy(alpha = 0.8f)
                enabled -> Palette.muted
                else -> Palette.faint
            },
            maxLines = 2,
            style = MaterialTheme.typography.labelSmall
        )
        // The enabled badge and its spacer appear only on the selected card, which makes that card
        // taller than its neighbour in the row.
        if (selected) {
            Spacer(Modifier.height(6.dp))
            Text("已启用", color = Color.White.copy(alpha = 0.9f), style = MaterialTheme.typography.labelSmall)
        }
    }
}
