/*
 * Renders an inspected APK's details inside a lazy list item. It shows a card of labelled lines
 * from ApkInspector.Details, then an install button, then the declared permissions. Content is an
 * extension on LazyItemScope, so it can only be called from inside a lazy list item. The button
 * calls vm.apkInstallCurrent, which takes nothing from details.
 */
package com.fentero.toolbox.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.fentero.toolbox.core.ApkInspector
import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.ui.Grad
import com.fentero.toolbox.ui.GlassCard
import com.fentero.toolbox.ui.GradientButton
import com.fentero.toolbox.ui.Ico
import com.fentero.toolbox.ui.MainViewModel
import com.fentero.toolbox.ui.Palette

private class ApkDetailsItem(private val vm: MainViewModel, private val details: ApkInspector.Details) {
    @Composable
    fun LazyItemScope.Content() {
        GlassCard {
            InfoLine("包名", details.packageName)
            // The version name is followed by the code in parentheses, so name 1.2.0 with code 120
            // reads "1.2.0 (120)".
            InfoLine("版本", "${details.versionName} (${details.versionCode})")
            InfoLine("minSdk / targetSdk", "${details.minSdk} / ${details.targetSdk}")
            InfoLine("大小", Fmt.bytes(details.size))
            InfoLine("文件", details.file.name)
        }
        Spacer(Modifier.height(10.dp))
        GradientButton("安装到当前用户", Modifier.fillMaxWidth(), Ico.download, gradient = Grad.mint,
            onClick = remember(vm) { { vm.apkInstallCurrent() } })
        Spacer(Modifier.height(14.dp))
        Text("权限 ${details.permissions.size} 项", color = Palette.text, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        // With no permissions, one placeholder line is shown instead of nothing, and the count
        // above reads 0.
        if (details.permissions.isEmpty()) {
            Text("未声明权限", color = Palette.muted, style = MaterialTheme.typography.bodySmall)
        } else {
            // Each permission is its own monospaced Text inside this one item, so a long list is
            // composed all at once, not lazily.
            details.permissions.forEach { p ->
                Text(p, color = Palette.muted, style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
                    modifier = Modifier.padding(vertical = 2.dp))
            }
        }
        Spacer(Modifier.height(20.dp))
    }
}
