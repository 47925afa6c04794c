/*
 * The device dashboard: root state with a re-request button, the device card, the battery and
 * charging values (the view model's ticker refreshes the snapshot), and a grid of entries that
 * call the navigation callbacks.
 */
package com.fentero.toolbox.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.fentero.toolbox.core.DeviceSnapshot
import com.fentero.toolbox.ui.GhostButton
import com.fentero.toolbox.ui.GlassCard
import com.fentero.toolbox.ui.Ico
import com.fentero.toolbox.ui.InfoRow
import com.fentero.toolbox.ui.MainViewModel
import com.fentero.toolbox.ui.MetricBar
import com.fentero.toolbox.ui.Palette
import com.fentero.toolbox.ui.SectionHeader
import com.fentero.toolbox.ui.TopHeader

/** 首页：Root 状态、设备信息、电池与充电、功能入口。 */
@Composable
fun HomeScreen(
    vm: MainViewModel,
    onOpenPartitions: () -> Unit,
    onOpenBackups: () -> Unit,
    onOpenModules: () -> Unit,
    onOpenApps: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenOta: () -> Unit,
    onOpenWorkshop: () -> Unit,
    onOpenFileManager: () -> Unit,
    onOpenModuleStore: () -> Unit,
    onOpenUsbFlash: () -> Unit,
) {
    val d = vm.device
    val root = vm.root
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
        TopHeader("大肥鱼工具箱", d?.let { "${it.brand} ${it.model} · Android ${it.android}" } ?: "正在读取设备信息…") {
            IconButton(onClick = { vm.refreshAll() }) { Icon(Ico.refresh, "刷新") }
        }

        GlassCard(Modifier.padding(horizontal = 18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val granted = root?.granted == true
                val tint = if (granted) Palette.green else Palette.red
                Box(
                    Modifier.size(40.dp).clip(CircleShape).background(tint.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center,
                ) { Icon(Ico.shield, null, Modifier.size(20.dp), tint = tint) }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("Root 权限", color = Palette.muted, style = MaterialTheme.typography.labelSmall)
                    Text(root?.label ?: "检测中…", color = Palette.text, style = MaterialTheme.typography.titleMedium)
                }
                if (root != null && !granted) GhostButton("重新请求", icon = Ico.shield, tint = Palette.amber) { vm.requestRootAgain() }
            }
        }

        if (d != null) {
            SectionHeader("设备信息", Modifier.padding(horizontal = 18.dp))
            GlassCard(Modifier.padding(horizontal = 18.dp)) { DeviceInfoCard(d) }
            SectionHeader("电池", Modifier.padding(horizontal = 18.dp))
            GlassCard(Modifier.padding(horizontal = 18.dp)) { BatteryInfo(d) }
        }

        SectionHeader("功能", Modifier.padding(horizontal = 18.dp))
        ToolGrid(
            listOf(
                ToolSpec("分区管理", "备份 / 刷写", Ico.storage, Palette.primary, onOpenPartitions),
                ToolSpec("备份仓库", "恢复分区镜像", Ico.backup, Palette.green, onOpenBackups),
                ToolSpec("模块管理", "Magisk / KernelSU", Ico.module, Palette.violet, onOpenModules),
                ToolSpec("应用管理", "冻结 / 卸载 / 提取", Ico.apps, Palette.amber, onOpenApps),
                ToolSpec("OTA 升级", "本地 OTA · VAB", Ico.ota, Palette.pink, onOpenOta),
                ToolSpec("镜像工坊", "super / boot / 卡刷", Ico.build, Palette.violet, onOpenWorkshop),
                ToolSpec("文件管理", "Root 浏览 / 编辑", Ico.folder, Palette.green, onOpenFileManager),
                ToolSpec("模块仓库", "联网搜索安装", Ico.download, Palette.violet, onOpenModuleStore),
                ToolSpec("USB 刷机", "OTG · Fastboot", Ico.usb, Palette.primary, onOpenUsbFlash),
                ToolSpec("设置", "界面模式 · 关于", Ico.settings, Palette.muted, onOpenAbout),
            ),
        )
    }
}

/** 电池电量、温度，以及充电时的功率、电流电压和协议。 */
@Composable
private fun BatteryInfo(d: DeviceSnapshot) {
    MetricBar("电量", "${d.battery}% · ${d.chargingType}", d.battery / 100f, if (d.charging) Palette.green else Palette.amber)
    Spacer(Modifier.height(10.dp))
    InfoRow("电池温度", "%.1f °C".format(d.batteryTemp))
    if (d.charging) {
        // A derived wattage is an estimate, so it is marked with ≈.
        InfoRow("充电功率", (if (d.chargeWattsDerived) "≈ " else "") + "%.1f W".format(d.chargeWatts) + if (d.fastCharge) " · 快充" else "")
        InfoRow("电流 / 电压", "${d.chargeCurrentMa} mA · " + "%.2f V".format(d.chargeVoltageV))
        if (d.chargeProtocol.isNotBlank()) InfoRow("充电协议", d.chargeProtocol)
    }
}
