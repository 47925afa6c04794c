/*
 * Builds the tools screen as one scrolling column of shortcut chips and two-column tile grids.
 * Each tap does one of three things: it calls a navigation callback, it calls a MainViewModel
 * action directly, or it stages a PendingConfirm that a ConfirmDialog shows before the action
 * runs. ToolsScreen owns three pieces of remembered state: the pending confirmation and two dialog
 * flags. It draws the dialogs after the main column, so they appear over the content. SizeDialog
 * and DpiDialog collect digit-only input through DialogField, enable their apply button only for
 * in-range numbers, and hand the parsed values back to ToolsScreen, which closes the dialog and
 * forwards the values to the view model.
 */
package com.fentero.toolbox.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentero.toolbox.ui.ConfirmDialog
import com.fentero.toolbox.ui.GlassCard
import com.fentero.toolbox.ui.Ico
import com.fentero.toolbox.ui.MainViewModel
import com.fentero.toolbox.ui.Palette
import com.fentero.toolbox.ui.SectionHeader
import com.fentero.toolbox.ui.TopHeader

/**
 * Only the navigation lambdas leave this screen; every other tool goes through vm, either at once
 * or after a confirmation.
 */
@Composable
fun ToolsScreen(
    vm: MainViewModel,
    onOpenProperties: () -> Unit,
    onOpenTerminal: () -> Unit,
    onOpenModules: () -> Unit,
    onOpenBackups: () -> Unit,
    onOpenOta: () -> Unit,
    onOpenUnpack: () -> Unit,
    onOpenWorkshop: () -> Unit,
    onOpenFileManager: () -> Unit,
    onOpenModuleStore: () -> Unit,
    onOpenUsbFlash: () -> Unit,
) {
    // At most one confirmation exists at a time. Assigning a new PendingConfirm replaces any
    // earlier one, and null means no ConfirmDialog is composed.
    var confirm by remember { mutableStateOf<PendingConfirm?>(null) }
    // These flags only control visibility. The typed values live inside SizeDialog and DpiDialog,
    // so they are dropped when a dialog leaves composition and start empty when it is reopened.
    var showSizeDialog by remember { mutableStateOf(false) }
    var showDpiDialog by remember { mutableStateOf(false) }

    // Builds the warning text from the title and always sets the danger flag. For example,
    // reboot("recovery", "重启到 Recovery") gives the message "设备将立即重启到 Recovery，…", and vm.reboot
    // receives only "recovery" once the user confirms.
    fun reboot(target: String, title: String) {
        confirm = PendingConfirm(title, "设备将立即$title，未保存的数据可能丢失。", "立即执行", true) { vm.reboot(target) }
    }

    // A null uri from a cancelled chooser changes nothing. Otherwise the chosen uri is captured in
    // the confirm action, so vm.runScript runs only after the user accepts the warning.
    val scriptPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) confirm = PendingConfirm(
        "执行脚本",
        "脚本将以 root 权限在本机执行，请确认来源可信。执行结果会以对话框展示。",
        "执行",
        true,
    ) { vm.runScript(uri) } }

    // The whole page scrolls so that every section stays reachable on short screens. The bottom
    // padding keeps the closing hint away from the edge.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
        // The trailing icon is the only control here that calls vm.refreshDevice.
        TopHeader("工具", "维护 · 调试 · 显示", trailing = {
            IconButton(onClick = { vm.refreshDevice() }) { Icon(Ico.restart, null) }
        })

        // 常用快捷入口
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The chips call the same callbacks as the matching grid tiles further down, so a
            // destination is changed only through the ToolsScreen parameter.
            ToolsShortcut("文件管理", Ico.folder, Palette.green, onOpenFileManager)
            ToolsShortcut("镜像工坊", Ico.build, Palette.violet, onOpenWorkshop)
            ToolsShortcut("OTA", Ico.ota, Palette.pink, onOpenOta)
            ToolsShortcut("模块仓库", Ico.download, Palette.violet, onOpenModuleStore)
            ToolsShortcut("USB 刷机", Ico.usb, Palette.primary, onOpenUsbFlash)
            ToolsShortcut("备份", Ico.backup, Palette.green, onOpenBackups)
        }

        // 电源与重启
        SectionHeader("电源与重启", Modifier.padding(horizontal = 18.dp))
        // Every power entry except EDL goes through reboot() and is therefore marked dangerous.
        // The targets passed to vm.reboot are "system", "recovery", "bootloader", "fastboot" and
        // "poweroff".
        ToolGrid(
            listOf(
                ToolSpec("重启系统", "正常重启", Ico.restart, Palette.primary) { reboot("system", "重启系统") },
                ToolSpec("恢复模式", "recovery", Ico.update, Palette.violet) { reboot("recovery", "重启到 Recovery") },
                ToolSpec("Bootloader", "fastboot", Ico.developer, Palette.amber) { reboot("bootloader", "重启到 Bootloader") },
                ToolSpec("Fastbootd", "动态分区", Ico.usb, Palette.amber) { reboot("fastboot", "重启到 Fastbootd") },
                ToolSpec("EDL 模式", "9008（部分机型）", Ico.network, Palette.red) {
                    // EDL builds its own PendingConfirm because it needs a longer warning than the
                    // generic reboot text; it still passes "edl" to vm.reboot and sets the danger
                    // flag.
                    confirm = PendingConfirm(
                        "重启到 EDL",
                        "EDL（9008）是高通底层刷机模式，并非所有机型支持，退出通常需要长按电源键或重新插拔电池。",
                        "进入 EDL",
                        true,
                    ) { vm.reboot("edl") }
                },
                ToolSpec("关机", "power off", Ico.power, Palette.red) { reboot("poweroff", "关机") },
            ),
        )

        // 系统维护
        SectionHeader("系统维护", Modifier.padding(horizontal = 18.dp))
        // Confirmation here is per tile. SystemUI restart, TRIM, cache drop and the
        // critical-partition backup run on tap, while Zygote restart, Dalvik cleanup and SELinux
        // permissive ask first.
        ToolGrid(
            listOf(
                ToolSpec("重启 SystemUI", "修复状态栏 / 导航栏", Ico.update, Palette.primary) { vm.restartSystemUi() },
                ToolSpec("软重启 Zygote", "不重启内核", Ico.restart, Palette.violet) {
                    // No danger flag is passed, so PendingConfirm's default for that field
                    // applies.
                    confirm = PendingConfirm(
                        "软重启 Zygote",
                        "会重启 Android 运行时，界面会短暂黑屏并重新加载，不会重启内核。",
                        "执行",
                    ) { vm.restartZygote() }
                },
                ToolSpec("清理 Dalvik 缓存", "重启后重新生成", Ico.clean, Palette.amber) {
                    confirm = PendingConfirm(
                        "清理 Dalvik 缓存",
                        "将删除 /data/dalvik-cache 下的编译产物，下次开机会重新生成，首次启动会变慢。",
                        "清理",
                        true,
                    ) { vm.clearDalvik() }
                },
                ToolSpec("TRIM 闪存", "回收未使用块", Ico.speed, Palette.green) { vm.fstrim() },
                ToolSpec("释放内存缓存", "drop_caches", Ico.memory, Palette.green) { vm.dropCaches() },
                ToolSpec("一键备份关键分区", "boot / dtbo / vbmeta", Ico.backup, Palette.green) { vm.backupCritical() },
                ToolSpec("SELinux 宽容", "setenforce 0", Ico.shield, Palette.red) {
                    // Here setSelinux(true) is paired with switching to permissive, while the
                    // status card pairs setSelinux(false) with setenforce 1.
                    confirm = PendingConfirm(
                        "切换到 SELinux 宽容模式",
                        "关闭强制访问控制会降低系统安全性，仅用于调试。重启后通常恢复为强制模式。",
                        "切换",
                        true,
                    ) { vm.setSelinux(true) }
                },
            ),
        )

        // SELinux 当前状态
        Spacer(Modifier.height(10.dp))
        // The card reads vm.device on every recomposition and shows "-" while device is null.
        GlassCard(Modifier.padding(horizontal = 18.dp), padding = 14) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Ico.shield, null, modifier = Modifier.size(18.dp), tint = Palette.green)
                Spacer(Modifier.width(9.dp))
                Column(Modifier.weight(1f)) {
                    Text("SELinux 当前状态", color = Palette.muted, style = MaterialTheme.typography.labelSmall)
                    // Only the exact string "Enforcing" is shown in green. "-", "Permissive" or
                    // any other spelling is shown in amber.
                    Text(
                        vm.device?.selinux ?: "-",
                        color = if (vm.device?.selinux == "Enforcing") Palette.green else Palette.amber,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                // Restoring enforcing mode still goes through a confirmation, but without the
                // danger flag.
                TextButton(onClick = {
                    confirm = PendingConfirm("恢复 SELinux 强制模式", "将执行 setenforce 1，恢复强制访问控制。", "恢复") { vm.setSelinux(false) }
                }, colors = ButtonDefaults.textButtonColors(contentColor = Palette.primary)) { Text("恢复强制") }
            }
        }

        // 显示
        SectionHeader("显示", Modifier.padding(horizontal = 18.dp))
        // The size and DPI tiles only raise local flags; the display change happens later in the
        // dialogs' onApply callbacks. The reset tile is confirmed before calling vm.resetDisplay.
        ToolGrid(
            listOf(
                ToolSpec("修改分辨率", "wm size", Ico.size, Palette.primary) { showSizeDialog = true },
                ToolSpec("修改 DPI", "wm density", Ico.tune, Palette.violet) { showDpiDialog = true },
                ToolSpec("恢复默认", "reset 显示参数", Ico.restore, Palette.green) {
                    confirm = PendingConfirm("恢复显示设置", "将执行 wm size reset 与 wm density reset。", "恢复") { vm.resetDisplay() }
                },
            ),
        )

        // 调试与日志
        SectionHeader("调试与日志", Modifier.padding(horizontal = 18.dp))
        // The log tiles pass a source name, "logcat" or "dmesg", to vm.loadLog. Among the ADB
        // tiles, only enabling asks for confirmation; disabling runs straight away.
        ToolGrid(
            listOf(
                ToolSpec("Logcat", "最近 1200 行", Ico.article, Palette.primary) { vm.loadLog("logcat") },
                ToolSpec("内核日志", "dmesg", Ico.bug, Palette.violet) { vm.loadLog("dmesg") },
                ToolSpec("系统属性", "查看与修改", Ico.tune, Palette.green) { onOpenProperties() },
                ToolSpec("导出设备信息", "保存到 Download", Ico.save, Palette.amber) { vm.exportDeviceInfo() },
                ToolSpec("开启无线 ADB", "5555 端口", Ico.wifi, Palette.primary) {
                    // This confirmation carries the danger flag and calls toggleAdbWifi(true) only
                    // after the user accepts.
                    confirm = PendingConfirm("开启无线 ADB", "会在 5555 端口启动 adbd，同一局域网内的设备可尝试连接。使用后请及时关闭。", "开启", true) { vm.toggleAdbWifi(true) }
                },
                ToolSpec("关闭无线 ADB", "恢复 USB", Ico.usb, Palette.muted) { vm.toggleAdbWifi(false) },
            ),
        )

        // 模块与脚本
        SectionHeader("模块与脚本", Modifier.padding(horizontal = 18.dp))
        // The script tile lists shell, generic binary and any-type MIME filters, so files the
        // provider does not label as shell scripts can still be picked.
        ToolGrid(
            listOf(
                ToolSpec("模块管理", "Magisk / KernelSU", Ico.module, Palette.violet) { onOpenModules() },
                ToolSpec("备份仓库", "恢复分区镜像", Ico.backup, Palette.green) { onOpenBackups() },
                ToolSpec("执行脚本", "选择 .sh 文件", Ico.terminal, Palette.primary) { scriptPicker.launch(arrayOf("text/x-shellscript", "application/octet-stream", "*/*")) },
                ToolSpec("终端", "交互式 root shell", Ico.terminal, Palette.amber) { onOpenTerminal() },
                ToolSpec("OTA 升级", "本地 OTA · VAB", Ico.ota, Palette.pink) { onOpenOta() },
                ToolSpec("拆包工具", "payload / OTA", Ico.extension, Palette.primary) { onOpenUnpack() },
                ToolSpec("镜像工坊", "super / boot / 卡刷", Ico.build, Palette.violet) { onOpenWorkshop() },
                ToolSpec("文件管理", "Root 浏览 / 编辑", Ico.folder, Palette.green) { onOpenFileManager() },
                ToolSpec("模块仓库", "联网搜索安装", Ico.download, Palette.violet) { onOpenModuleStore() },
                ToolSpec("USB 刷机", "OTG · Fastboot", Ico.usb, Palette.primary) { onOpenUsbFlash() },
            ),
        )

        // The closing hint points back to the reset tile as the recovery path after a bad size or
        // DPI.
        Spacer(Modifier.height(18.dp))
        Text(
            "提示：修改分辨率 / DPI 后如果界面异常，可执行「恢复默认」，或重启设备。",
            color = Palette.faint,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 22.dp),
        )
    }

    // Composed after the Column so that it draws over the page. onConfirm runs the action before
    // clearing the state, and onDismiss clears the state without running anything.
    confirm?.let { pending ->
        ConfirmDialog(
            title = pending.title,
            message = pending.message,
            confirmLabel = pending.label,
            danger = pending.danger,
            onConfirm = {
                pending.action()
                confirm = null
            },
            onDismiss = { confirm = null },
        )
    }

    // onApply hides the dialog first, which discards its text state, and then forwards width and
    // height to vm.setDisplay.
    if (showSizeDialog) SizeDialog(
        onDismiss = { showSizeDialog = false },
        onApply = { w, h -> showSizeDialog = false; vm.setDisplay(w, h) },
    )
    // Same order as the size dialog: hide first, then pass the value to vm.setDensity.
    if (showDpiDialog) DpiDialog(
        onDismiss = { showDpiDialog = false },
        onApply = { dpi -> showDpiDialog = false; vm.setDensity(dpi) },
    )
}

@Composable
private fun ToolsShortcut(label: String, icon: ImageVector, tint: Color, onClick: () -> Unit) {
    // Clip comes before background and clickable, so the fill and the ripple follow the pill
    // shape. The border reuses the tint at twice the fill alpha.
    Row(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(tint.copy(alpha = 0.10f))
            .border(1.dp, tint.copy(alpha = 0.20f), RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, modifier = Modifier.size(15.dp), tint = tint)
        Spacer(Modifier.width(5.dp))
        Text(label, color = Palette.text, style = MaterialTheme.typography.labelSmall)
    }
}

// 两列网格：奇数项时末行用空白占位
@Composable
internal fun ToolGrid(list: List<ToolSpec>) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp)) {
        // chunked(2) pairs the specs in order. For example, six power entries give three full
        // rows, and seven maintenance entries give four rows with a lone last tile. The 10 dp
        // spacer goes only between rows, never above the first.
        list.chunked(2).forEachIndexed { i, row ->
            if (i > 0) Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                row.forEach { spec -> ToolTile(spec, Modifier.weight(1f)) }
                // With weight 1 on both the tile and the spacer, a lone tile takes half the row,
                // the same width as the tiles above it.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun ToolTile(spec: ToolSpec, modifier: Modifier = Modifier) {
    // One shape is shared by clip and border, so the outline follows the clipped corners exactly.
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier
            .clip(shape)
            .background(Brush.verticalGradient(listOf(Palette.cardTop, Palette.cardBottom)))
            .border(1.dp, Palette.border, shape)
            .clickable(onClick = spec.onClick)
            .padding(13.dp),
    ) {
        // The badge tints a 34 dp rounded square at 14% alpha behind an 18 dp icon in the full
        // tint.
        Box(
            Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(spec.tint.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) { Icon(spec.icon, null, modifier = Modifier.size(18.dp), tint = spec.tint) }
        Spacer(Modifier.height(9.dp))
        // Title and subtitle are each capped at one line with an ellipsis. Long text in a
        // half-width column therefore cannot make one tile taller than its neighbour in a
        // top-aligned row.
        Text(spec.title, color = Palette.text, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(spec.subtitle, color = Palette.faint, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun SizeDialog(onDismiss: () -> Unit, onApply: (Int, Int) -> Unit) {
    // The raw strings are kept as state and re-parsed on every recomposition.
    var w by remember { mutableStateOf("") }
    var h by remember { mutableStateOf("") }
    // Empty input, or a digit string beyond Int range, parses to null and falls back to 0, which
    // then fails the range check.
    val width = w.toIntOrNull() ?: 0
    val height = h.toIntOrNull() ?: 0
    // Both sides must lie in 240..10000 inclusive. 1080 by 2400 passes, while 200 by 2400 leaves
    // the button disabled.
    val valid = width in 240..10000 && height in 240..10000

    // The confirm button calls w.toInt() and h.toInt(), but it is enabled only when valid, and
    // valid already requires both parses to succeed.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onApply(w.toInt(), h.toInt()) }, enabled = valid, colors = ButtonDefaults.textButtonColors(contentColor = Palette.primary)) { Text("应用") }
        },
        dismissButton = { TextButton(onClick = onDismiss, colors = ButtonDefaults.textButtonColors(contentColor = Palette.muted)) { Text("取消") } },
        title = { Text("修改分辨率") },
        text = {
            Column {
                Text("执行 wm size <宽>x<高>。设置错误可能导致界面显示异常，可用「恢复默认」还原。", color = Palette.muted, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    DialogField(w, { w = it }, "宽，如 1080", Modifier.weight(1f))
                    DialogField(h, { h = it }, "高，如 2400", Modifier.weight(1f))
                }
            }
        },
        shape = RoundedCornerShape(24.dp),
        containerColor = Palette.surfaceHigh,
        titleContentColor = Palette.text,
    )
}

@Composable
private fun DpiDialog(onDismiss: () -> Unit, onApply: (Int) -> Unit) {
    var d by remember { mutableStateOf("") }
    // Same fallback as the size dialog: unparsable input becomes 0 and disables apply.
    val dpi = d.toIntOrNull() ?: 0
    // 420 passes, while 80 or 1200 fail the inclusive 120..1000 range.
    val valid = dpi in 120..1000

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onApply(d.toInt()) }, enabled = valid, colors = ButtonDefaults.textButtonColors(contentColor = Palette.primary)) { Text("应用") }
        },
        dismissButton = { TextButton(onClick = onDismiss, colors = ButtonDefaults.textButtonColors(contentColor = Palette.muted)) { Text("取消") } },
        title = { Text("修改 DPI") },
        text = {
            Column {
                Text("执行 wm density <数值>。数值越大界面元素越大。", color = Palette.muted, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(14.dp))
                // A single full-width field, so DpiDialog needs no row layout.
                DialogField(d, { d = it }, "例如 420", Modifier.fillMaxWidth())
            }
        },
        shape = RoundedCornerShape(24.dp),
        containerColor = Palette.surfaceHigh,
        titleContentColor = Palette.text,
    )
}

@Composable
private fun DialogField(value: String, onChange: (String) -> Unit, hint: String, modifier: Modifier = Modifier) {
    // Every edit is filtered to digits before it reaches state. Pasting "1080x2400" becomes
    // "10802400", which is then out of range, and minus signs are stripped, so negative values
    // never appear.
    BasicTextField(
        value = value,
        onValueChange = { onChange(it.filter { c -> c.isDigit() }) },
        modifier = modifier,
        textStyle = TextStyle(color = Palette.text, fontSize = 15.sp, fontFamily = FontFamily.Monospace),
        singleLine = true,
        cursorBrush = SolidColor(Palette.primary),
        decorationBox = { inner ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Palette.inputBg)
                    .border(1.dp, Palette.controlBorder, RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 11.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The hint shows only while the field is empty. It is drawn before inner(), so the
                // cursor is painted on top of it.
                if (value.isEmpty()) Text(hint, color = Palette.faint, style = MaterialTheme.typography.bodyMedium)
                inner()
            }
        },
    )
}
