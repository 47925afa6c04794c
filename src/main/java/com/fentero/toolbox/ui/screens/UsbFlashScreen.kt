/*
 * Drives a phone-to-phone fastboot session over USB OTG, holding all device state in MainViewModel
 * and only reading its fields and calling its methods here. The screen scans for devices when it
 * first appears and on every refresh tap, and lists them with a permission button or a connected
 * badge. Once a device is connected, it shows getvar results, flash and erase controls, and the
 * tail of the log. Flashing runs in this order: SAF pick, then selectUsbImage, then the confirm
 * dialog, then usbFlash. Erasing skips the pick and goes straight from its dialog to usbErase.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentero.toolbox.ui.ConfirmDialog
import com.fentero.toolbox.ui.GhostButton
import com.fentero.toolbox.ui.GlassCard
import com.fentero.toolbox.ui.Ico
import com.fentero.toolbox.ui.MainViewModel
import com.fentero.toolbox.ui.Palette
import com.fentero.toolbox.ui.Pill
import com.fentero.toolbox.ui.SectionHeader
import com.fentero.toolbox.ui.TopHeader

@Composable
fun UsbFlashScreen(vm: MainViewModel, onBack: () -> Unit) {
    // These two dialog flags are the only state the screen owns; they use remember, not
    // rememberSaveable, so an open dialog closes when the activity is recreated.
    val flashState = remember { mutableStateOf(false) }
    val eraseState = remember { mutableStateOf(false) }
    var showFlash by flashState
    var showErase by eraseState

    // SAF 文件选择器：选择镜像
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            // Keeps only the text after the last slash of the URI's final segment, so a segment of
            // "primary:Download/boot.img" gives "boot.img". A segment with no slash is kept whole,
            // and a null segment falls back to "image.img".
            val name = uri.lastPathSegment?.substringAfterLast('/') ?: "image.img"
            vm.selectUsbImage(uri, name)
        }
    }

    // Keyed on Unit, so this runs once each time the screen enters composition, not on
    // recomposition; leaving and returning to the screen scans again.
    LaunchedEffect(Unit) { vm.refreshUsbDevices() }

    Column(Modifier.fillMaxSize()) {
        TopHeader(
            title = "USB 刷机", subtitle = "OTG · Fastboot · 手机刷手机",
            onBack = onBack,
            trailing = {
                IconButton(onClick = { vm.refreshUsbDevices() }) { Icon(Ico.refresh, null, tint = Palette.muted) }
            }
        )

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
        ) {
            // 说明
            GlassCard(padding = 14) {
                Text(
                    "将本机当作 fastboot 客户端，用 OTG 数据线连接对端 Android 手机。对端需在 Recovery / Fastbootd 中（屏幕显示 FASTBOOT）。",
                    color = Palette.muted, fontSize = 12.sp,
                )
            }

            SectionHeader("发现设备")
            // An empty list gets a hint card with its own rescan button instead of an empty
            // section.
            if (vm.usbDevices.isEmpty()) {
                GlassCard(padding = 14) {
                    Text("没有发现 fastboot 设备", color = Palette.text, style = MaterialTheme.typography.bodyMedium)
                    Text("检查 OTG 转接头、换一根数据线，确认对端屏幕显示 FASTBOOT。",
                        color = Palette.muted, style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.height(8.dp))
                    GhostButton("重新扫描", icon = Ico.refresh, tint = Palette.primary, onClick = { vm.refreshUsbDevices() })
                }
            } else {
                vm.usbDevices.forEach { d ->
                    GlassCard(Modifier.padding(bottom = 8.dp), padding = 13) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(d.name, color = Palette.text, style = MaterialTheme.typography.titleMedium)
                                // %04X pads each ID to four uppercase hex digits, so 255 shows as
                                // "00FF" and 4660 as "1234".
                                Text("VID %04X · PID %04X".format(d.vendorId, d.productId),
                                    color = Palette.faint,
                                    style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace))
                            }
                            // Only the device whose key matches the single usbConnectedKey gets
                            // the badge; every other device keeps its permission button.
                            if (vm.usbConnectedKey == d.key) {
                                Pill("已连接", Palette.green)
                            } else {
                                GhostButton("授权连接", icon = Ico.usb, tint = Palette.primary, onClick = { vm.requestUsbPermission(d) })
                            }
                        }
                    }
                }
            }

            // The error card is shown whenever usbError is set, whether or not a device is
            // connected.
            vm.usbError?.let { error ->
                Spacer(Modifier.height(8.dp))
                GlassCard(padding = 13) { Text(error, color = Palette.red, style = MaterialTheme.typography.bodySmall) }
            }

            // Device info, flash controls and the log are all gated on usbConnectedName, so none
            // of them appear until a connection exists.
            if (vm.usbConnectedName != null) {
                SectionHeader("设备信息")
                GlassCard(padding = 14) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(vm.usbConnectedName ?: "", color = Palette.text, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.width(7.dp)); Pill("FASTBOOT", Palette.green)
                    }
                    Spacer(Modifier.height(6.dp))
                    // An empty map is always shown as the loading text, with no separate state for
                    // a device that returns no variables.
                    if (vm.usbVars.isEmpty()) {
                        Text("正在读取 getvar…", color = Palette.muted, style = MaterialTheme.typography.bodySmall)
                    } else {
                        // Names sit in a fixed 120 dp column and values take the remaining width,
                        // so values line up across rows.
                        vm.usbVars.forEach { (k, v) ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                                Text(k, color = Palette.muted, style = MaterialTheme.typography.labelSmall,
                                    modifier = Modifier.width(120.dp))
                                Text(v, color = Palette.text,
                                    style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
                                    modifier = Modifier.weight(1f))
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    GhostButton("断开连接", tint = Palette.muted, onClick = { vm.disconnectUsb() })
                }
                // 刷写
                SectionHeader("刷写")
                GlassCard(padding = 14) {
                    UsbFlashContent(vm, pickImage, flashState, eraseState)()
                }

                // 设备日志
                if (vm.usbLog.isNotEmpty()) {
                    SectionHeader("日志")
                    GlassCard(Modifier.padding(bottom = 10.dp), padding = 12) {
                        // Only the last ten log lines are drawn, or all of them when there are
                        // fewer than ten.
                        vm.usbLog.takeLast(10).forEach { line ->
                            Text(line, color = Palette.muted,
                                style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace))
                        }
                    }
                }
            }

            Spacer(Modifier.height(10.dp))
            Text("实验功能：不同厂商的 fastboot 实现差异很大；刷写前确认镜像与分区，变砖风险自担。",
                color = Palette.faint, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.height(24.dp))
        }
    }

    // The dialogs are emitted after the scrolling Column, so they overlay the screen. Confirming
    // clears the flag before calling the view model, so the dialog closes at once.
    if (showFlash) {
        ConfirmDialog(
            title = "刷入 ${vm.usbPartition}",
            message = "将通过 USB fastboot 把 ${vm.usbImageName.ifBlank { "所选镜像" }} 写入 ${vm.usbPartition}。确认镜像和分区匹配，刷错可能导致无法开机。",
            confirmLabel = "开始刷入", danger = true,
            onConfirm = { showFlash = false; vm.usbFlash() },
            onDismiss = { showFlash = false },
        )
    }
    // Erasing works on usbPartition alone and does not depend on a selected image.
    if (showErase) {
        ConfirmDialog(
            title = "擦除 ${vm.usbPartition}",
            message = "fastboot erase 会清空该分区，操作不可恢复。确定继续？",
            confirmLabel = "擦除", danger = true,
            onConfirm = { showErase = false; vm.usbErase() },
            onDismiss = { showErase = false },
        )
    }
}
