/*
 * Lists the partitions held by the view model, one PartitionRow each, with a refresh button and the
 * one-tap backup of the critical partitions. Tapping a row hands the partition to onSelect.
 */
package com.fentero.toolbox.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fentero.toolbox.core.Partition
import com.fentero.toolbox.ui.EmptyState
import com.fentero.toolbox.ui.Grad
import com.fentero.toolbox.ui.GradientButton
import com.fentero.toolbox.ui.Ico
import com.fentero.toolbox.ui.MainViewModel
import com.fentero.toolbox.ui.Palette
import com.fentero.toolbox.ui.TopHeader

/** 分区管理：列表、刷新、一键备份关键分区。 */
@Composable
fun PartitionsScreen(vm: MainViewModel, onSelect: (Partition) -> Unit) {
    // The list is normally loaded by refreshAll; an empty one is loaded again on entering.
    LaunchedEffect(Unit) { if (vm.partitions.isEmpty()) vm.loadPartitions() }
    // Read once per composition and used for the header count, both empty checks and the list, so
    // all of them agree on the same list.
    val parts = vm.partitions
    // Remembered on parts and onSelect, so a reloaded list or a new onSelect yields new row
    // content; the list asks it for the row at each index into parts.
    val rowContent = remember(parts, onSelect) { PartitionItemContent(parts, onSelect) }

    Column(Modifier.fillMaxSize()) {
        // The subtitle says reading while partitionsLoading is set and otherwise shows the count,
        // e.g. 42 个分区; the refresh icon calls loadPartitions whatever the state.
        TopHeader("分区管理", if (vm.partitionsLoading) "正在读取…" else "${parts.size} 个分区") {
            IconButton(onClick = { vm.loadPartitions() }) { Icon(Ico.refresh, "刷新") }
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp)) {
            // Calls backupCritical on the view model directly, with no confirm dialog, unlike the
            // single-partition backup.
            GradientButton("一键备份关键分区", Modifier.fillMaxWidth(), Ico.backup, gradient = Grad.mint, onClick = { vm.backupCritical() })
            Spacer(Modifier.height(8.dp))
            Text("boot / init_boot / dtbo / vbmeta / recovery 等。点分区查看说明、备份或刷写。", color = Palette.faint, style = MaterialTheme.typography.labelSmall)
        }
        when {
            // Order matters: the spinner shows only while loading with nothing to show, so a
            // reload over an existing list keeps the list on screen, and an empty list after
            // loading falls through to the empty state.
            vm.partitionsLoading && parts.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Palette.primary)
            }
            parts.isEmpty() -> EmptyState(Ico.storage, "没有读取到分区", "列出 /dev/block/by-name 下的分区需要 Root 权限。")
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // One item per index from 0 until parts.size; ItemKeyAt and ItemContentTypeAt
                // receive the list with a name selector and a null selector, and each row is drawn
                // through rowContent with its index.
                items(parts.size, key = ItemKeyAt({ it.name }, parts), contentType = ItemContentTypeAt({ null }, parts)) { i ->
                    with(rowContent) { Content(i) }
                }
            }
        }
    }
}
