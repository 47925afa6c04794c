/*
 * Shows the details of an APK that the view model has parsed. The header's title and subtitle come
 * from those details, and an install action appears once details exist. The body is chosen from
 * the view model's busy, error and details state: a spinner, an error, an empty prompt, or the
 * details view. The details view is an icon card, two tab chips, and then either an info list or a
 * list of package entries (rows drawn by ApkEntryItem). The selected tab lives in local remembered
 * state, not in the view model; TabChip builds the tabs and InfoLine the info rows.
 */
package com.fentero.toolbox.ui.screens

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.ui.EmptyState
import com.fentero.toolbox.ui.GlassCard
import com.fentero.toolbox.ui.Ico
import com.fentero.toolbox.ui.MainViewModel
import com.fentero.toolbox.ui.Palette
import com.fentero.toolbox.ui.Pill
import com.fentero.toolbox.ui.TopHeader

@Composable
fun ApkInspectorScreen(vm: MainViewModel, onBack: () -> Unit) {
    // The details are read once per recomposition. While they are null, the header shows its
    // placeholder title and subtitle, and no install action is offered.
    val d = vm.apkDetails
    // Tab 0 is the info list and tab 1 is the entry list. The value survives recomposition but
    // goes back to 0 when this screen leaves composition.
    var tab by remember { mutableIntStateOf(0) }

    Column(Modifier.fillMaxSize()) {
        TopHeader(
            title = d?.label ?: "APK 详情",
            subtitle = d?.packageName ?: "读取安装包…",
            onBack = onBack,
            trailing = {
                if (d != null) {
                    // Keyed on vm, this keeps one lambda instance across recompositions, so
                    // clickable gets the same onClick each time. It is rebuilt only if a different
                    // view model is passed.
                    val doInstall = remember(vm) { { vm.apkInstallCurrent() } }
                    Text("安装", color = Palette.primary,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = doInstall)
                            .padding(horizontal = 10.dp, vertical = 6.dp))
                }
            },
        )
        // The order of branches sets priority: busy beats error, and error beats missing details.
        // For example, if apkBusy is true while apkError is also set, only the spinner shows.
        // Details left over from an earlier load stay hidden while either flag is active.
        when {
            vm.apkBusy -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Palette.primary, strokeWidth = 2.dp) }
            // The property is read a second time here, so the null check in the condition does not
            // narrow it. The fallback gives EmptyState a non-null String.
            vm.apkError != null -> EmptyState(Ico.error, "无法解析 APK", vm.apkError ?: "")
            d == null -> EmptyState(Ico.android, "没有 APK", "从文件管理中选择一个 APK")
            else -> Column(Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
                GlassCard(padding = 15) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Keyed on the icon object, the bitmap conversion runs again only when the
                        // icon changes. A null icon falls through to the tinted placeholder box.
                        val bmp = remember(d.icon) { d.icon?.asImageBitmap() }
                        if (bmp != null) Image(bmp, null, Modifier.size(52.dp).clip(RoundedCornerShape(15.dp)))
                        else Box(Modifier.size(52.dp).clip(RoundedCornerShape(15.dp)).background(Palette.primary.copy(.13f)),
                            contentAlignment = Alignment.Center) {
                            Icon(Ico.android, null, Modifier.size(26.dp), tint = Palette.primary)
                        }
                        Spacer(Modifier.width(12.dp))
                        // Weight 1 gives this column all the width left after the icon and the
                        // pill. The pill therefore stays at the right edge, and a long label is
                        // cut off with an ellipsis instead of pushing the pill away.
                        Column(Modifier.weight(1f)) {
                            Text(d.label, style = MaterialTheme.typography.titleMedium, color = Palette.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text("${d.versionName} (${d.versionCode})", style = MaterialTheme.typography.bodySmall, color = Palette.muted)
                            Text("targetSdk ${d.targetSdk} · ${Fmt.bytes(d.size)}", style = MaterialTheme.typography.labelSmall, color = Palette.faint)
                        }
                        Pill("APK", Palette.green)
                    }
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    TabChip("信息", tab == 0) { tab = 0 }
                    // The chip label carries the entry count, so it updates whenever a new details
                    // object arrives.
                    TabChip("包内容 ${d.entries.size}", tab == 1) { tab = 1 }
                }
                Spacer(Modifier.height(8.dp))
                // The info card is wrapped as a single item in a LazyColumn so it can scroll in
                // the space left below the tabs.
                if (tab == 0) LazyColumn(Modifier.fillMaxSize()) { item {
                    GlassCard {
                        InfoLine("包名", d.packageName)
                        InfoLine("版本", "${d.versionName} (${d.versionCode})")
                        InfoLine("minSdk", d.minSdk.toString())
                        InfoLine("targetSdk", d.targetSdk.toString())
                        InfoLine("应用名", d.label)
                        InfoLine("体积", Fmt.bytes(d.size))
                    }
                } } else LazyColumn(Modifier.fillMaxSize()) {
                    // Each entry's name is its item key, which keeps per-item state attached to
                    // the same entry when the list changes. LazyColumn requires keys to be unique,
                    // so every entry name must be distinct.
                    // ApkEntryItem draws the row; tapping a file entry opens its preview.
                    val rows = ApkEntryItem(d.entries, vm)
                    items(d.entries.size, key = { d.entries[it].name }) { i ->
                        GlassCard(Modifier.padding(vertical = 3.dp), padding = 10) {
                            with(rows) { Content(i) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TabChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // RoundedCornerShape(50) means 50 percent corners, which makes a pill. Clipping comes before
    // clickable so the ripple stays inside the shape. Padding comes after clickable so the touch
    // area includes the padding. A selected chip uses primary at 13 percent for its fill and 30
    // percent for its border.
    Text(label,
        color = if (selected) Palette.primary else Palette.muted,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.clip(RoundedCornerShape(50))
            .background(if (selected) Palette.primary.copy(.13f) else Palette.controlBg)
            .border(1.dp, if (selected) Palette.primary.copy(.3f) else Palette.controlBorder, RoundedCornerShape(50))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp))
}

@Composable
internal fun InfoLine(label: String, value: String) {
    // The fixed 120 dp label column lines up the values across all rows. Each value takes the
    // remaining width in monospace and is cut off after two lines.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.width(120.dp), color = Palette.muted, style = MaterialTheme.typography.bodyMedium)
        Text(value, Modifier.weight(1f), color = Palette.text,
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
            maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}
