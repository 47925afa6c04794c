/*
 * Renders storage and RAM usage bars, then a divider and a list of system status rows, all read
 * from one DeviceSnapshot and placed inside the caller's Column.
 */
package com.fentero.toolbox.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fentero.toolbox.core.DeviceSnapshot
import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.ui.DividerLine
import com.fentero.toolbox.ui.InfoRow
import com.fentero.toolbox.ui.MetricBar
import com.fentero.toolbox.ui.Palette

/** 设备信息卡片内容：存储、内存占用条和系统状态行。 */
@Composable
internal fun ColumnScope.DeviceInfoCard(d: DeviceSnapshot) {
    // The bar fill comes from the snapshot's own ratio and is not recomputed from the two byte
    // counts shown beside it.
    MetricBar(
        "存储空间",
        Fmt.bytes(d.storageUsed) + " / " + Fmt.bytes(d.storageTotal),
        d.storageUsedRatio,
        Palette.primary,
    )
    Spacer(Modifier.height(14.dp))
    // Used RAM is derived as total minus available, e.g. 8 GB total with 3 GB available shows "5
    // GB / 8 GB".
    MetricBar(
        "运行内存",
        Fmt.bytes(d.ramTotal - d.ramAvailable) + " / " + Fmt.bytes(d.ramTotal),
        d.ramUsedRatio,
        Palette.violet,
    )
    Spacer(Modifier.height(16.dp))
    DividerLine()
    Spacer(Modifier.height(4.dp))
    // The colour depends on an exact, case-sensitive match: Enforcing is green, Permissive is
    // amber, and any other string is muted.
    InfoRow(
        "SELinux",
        d.selinux,
        valueColor = when (d.selinux) {
            "Enforcing" -> Palette.green
            "Permissive" -> Palette.amber
            else -> Palette.muted
        },
    )
    InfoRow("当前槽位", d.slot)
    InfoRow("加密状态", d.crypto)
    InfoRow("验证启动", d.verifiedBoot)
    InfoRow("安全补丁", d.securityPatch)
    // Only the kernel row passes true as the third argument.
    InfoRow("内核版本", d.kernel, true)
    InfoRow("运行时长", Fmt.uptime(d.uptimeMs))
}
