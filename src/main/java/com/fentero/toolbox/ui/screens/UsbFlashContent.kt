/*
 * Renders the USB fastboot flashing panel as a composable whose invoke() emits its widgets
 * directly into the caller's layout, with no container of its own. Image name, partition text,
 * busy flag and progress are read from MainViewModel, and the partition is also written back to
 * it, so the panel recomposes as those values change. Picking an image goes through the injected
 * activity-result launcher. Flashing and erasing only raise the confirmFlash or confirmErase
 * flags, leaving the action to whoever observes them, while the three reboot buttons call
 * vm.usbReboot directly.
 */
package com.fentero.toolbox.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentero.toolbox.ui.GhostButton
import com.fentero.toolbox.ui.GradientButton
import com.fentero.toolbox.ui.Grad
import com.fentero.toolbox.ui.Ico
import com.fentero.toolbox.ui.MainViewModel
import com.fentero.toolbox.ui.Palette

/**
 * USB Fastboot 刷写的实际内容：选 .img → 目标分区 → 进度 →
 * 刷写主按钮 + 擦除按钮 + 重启行。
 */
internal class UsbFlashContent(
    private val vm: MainViewModel,
    private val imagePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val confirmFlash: MutableState<Boolean>,
    private val confirmErase: MutableState<Boolean>,
) {
    /**
     * As an operator invoke, an instance is called like a composable function.
     */
    @Composable
    operator fun invoke() {
        Text("选择镜像", color = Palette.muted, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(5.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the name all remaining width, which keeps the select button at the
            // right edge. A blank name shows a placeholder in the faint colour instead.
            Text(
                if (vm.usbImageName.isBlank()) "尚未选择 .img" else vm.usbImageName,
                color = if (vm.usbImageName.isBlank()) Palette.faint else Palette.text,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
            GhostButton("选择", icon = Ico.folder, tint = Palette.primary) {
                imagePicker.launch(arrayOf("*/*"))
            }
        }
        Spacer(Modifier.height(10.dp))

        Text("目标分区", color = Palette.muted, style = MaterialTheme.typography.labelSmall)
        // Each keystroke is stored straight into vm.usbPartition with no trimming or validation.
        // The bare decorationBox draws only the text, so there is no border or placeholder.
        BasicTextField(
            value = vm.usbPartition,
            onValueChange = { vm.usbPartition = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = Palette.text, fontSize = 14.sp, fontFamily = FontFamily.Monospace),
            singleLine = true,
            cursorBrush = SolidColor(Palette.primary),
            decorationBox = { innerTextField -> innerTextField() },
        )
        Text(
            "例如 boot / init_boot / recovery / super。刷错分区可能无法开机。",
            color = Palette.faint,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(10.dp))

        // The bar shows while busy or whenever progress is above zero. After a transfer ends with
        // busy false and progress still at, for example, 1.0, the bar stays and the text reads the
        // last-flash-complete message.
        if (vm.usbBusy || vm.usbProgress > 0f) {
            LinearProgressIndicator(
                progress = { vm.usbProgress.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(3.dp)),
                color = Palette.green, trackColor = Palette.track,
            )
            Spacer(Modifier.height(4.dp))
            // The percentage truncates, so a progress of 0.456 gives 45.6, which shows as 45%.
            Text(
                if (vm.usbBusy) "传输中 ${(vm.usbProgress * 100).toInt()}%" else "上次刷写完成",
                color = Palette.muted, style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(8.dp))
        }

        // A blank partition falls back to a generic label ("刷入 分区"). Pressing the button only sets
        // confirmFlash and does not start flashing.
        GradientButton(
            "刷入 ${vm.usbPartition.ifBlank { "分区" }}",
            modifier = Modifier.fillMaxWidth(),
            icon = Ico.bolt, gradient = Grad.mint,
        ) { confirmFlash.value = true }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            GhostButton("擦除分区", modifier = Modifier.weight(1f), icon = Ico.delete, tint = Palette.red) {
                confirmErase.value = true
            }
            GhostButton("重启系统", modifier = Modifier.weight(1f), icon = Ico.restore, tint = Palette.primary) {
                // An empty target asks for a normal system reboot, while the next row passes
                // "bootloader" or "recovery".
                vm.usbReboot("")
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            GhostButton("重启到 Fastboot", modifier = Modifier.weight(1f), icon = Ico.usb, tint = Palette.violet) {
                vm.usbReboot("bootloader")
            }
            GhostButton("重启到 Recovery", modifier = Modifier.weight(1f), icon = Ico.restore, tint = Palette.amber) {
                vm.usbReboot("recovery")
            }
        }
    }
}
