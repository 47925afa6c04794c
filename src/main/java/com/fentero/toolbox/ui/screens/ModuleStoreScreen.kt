/*
 * Shows a searchable list of remote modules held by the view model and lets the user pick one to
 * install after a confirmation. The search text and the module chosen for install live only in
 * this composable. The view model holds the results, the busy flag and the error text, and these
 * decide which body is drawn. The buttons and the first load all go through vm.searchModules.
 * Tapping a row's chevron stores that module, which opens the dialog, and only confirming it calls
 * vm.installRemoteModule.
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.fentero.toolbox.core.ModuleStoreRepo
import com.fentero.toolbox.ui.ConfirmDialog
import com.fentero.toolbox.ui.EmptyState
import com.fentero.toolbox.ui.GhostButton
import com.fentero.toolbox.ui.GlassCard
import com.fentero.toolbox.ui.Ico
import com.fentero.toolbox.ui.MainViewModel
import com.fentero.toolbox.ui.Palette
import com.fentero.toolbox.ui.SearchField
import com.fentero.toolbox.ui.TopHeader

@Composable
fun ModuleStoreScreen(
    vm: MainViewModel,
    onBack: () -> Unit
) {
    // Typing only updates this text. No search runs until the search button is pressed.
    var search by remember { mutableStateOf("") }
    // A non-null value means the confirm dialog is showing for that module. It is set by a row's
    // chevron and cleared by either dialog button.
    val installState = remember { mutableStateOf<ModuleStoreRepo.RemoteModule?>(null) }
    var pendingInstall by installState

    // 进入时自动加载热门模块
    LaunchedEffect(Unit) {
        // The Unit key makes this run once when the screen enters composition. The empty check
        // keeps any list already loaded, so returning to the screen does not search again unless
        // the list is empty.
        if (vm.remoteModules.isEmpty()) vm.searchModules("")
    }

    Column(Modifier.fillMaxSize()) {
        TopHeader(title = "模块仓库", subtitle = "GitHub 社区模块 · 下载安装", onBack = onBack)
        SearchField(value = search, onValueChange = { search = it },
            placeholder = "搜索模块，如 LSPosed / Shamiko",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp))
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top
        ) {
            // Sends the current text as typed, so an empty field makes the same call as the
            // popular button.
            GhostButton("搜索", Modifier.weight(1f), Ico.search, Palette.primary) { vm.searchModules(search) }
            // The field is cleared first, so the text box matches the empty-query list that is
            // loaded next.
            GhostButton("热门", Modifier.weight(1f), Ico.speed, Palette.violet) { search = ""; vm.searchModules("") }
        }
        // 搜索失败提示
        vm.moduleSearchError?.let { err ->
            GlassCard(Modifier.padding(horizontal = 18.dp)) {
                // This card is drawn above the body whenever an error is set, so it can appear
                // together with the spinner, the empty state or the list.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Ico.warning, null, Modifier.size(18.dp), tint = Palette.amber)
                    Spacer(Modifier.width(8.dp))
                    Text(err, color = Palette.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // The branch order gives the busy flag priority: the spinner hides both the empty state
        // and any old results while a search is running.
        if (vm.moduleSearchBusy) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Palette.primary, strokeWidth = 2.dp)
            }
        } else if (vm.remoteModules.isEmpty()) {
            // Shown when not busy and the list is empty, which covers both no matches and a failed
            // search.
            EmptyState(Ico.module, "没有搜到模块", "换个关键词，或检查网络后重试。")
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 18.dp, end = 18.dp, bottom = 18.dp, top = 4.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                // Rows are keyed by fullName so they keep their identity across reloads.
                // LazyColumn requires each key to be unique within the list.
                items(vm.remoteModules, key = { it.fullName }) { m ->
                    GlassCard {
                        ModuleCardContent(m, installState)
                    }
                }
            }
        }
    }

    // Placed outside the Column so the dialog overlays the whole screen instead of taking part in
    // the layout.
    pendingInstall?.let { m ->
        ConfirmDialog(
            title = "安装 ${m.name}",
            message = "将从 GitHub 下载 ${m.fullName} 的源码压缩包，并调用 Magisk 安装。第三方模块未经审核，请确认来源可信。",
            confirmLabel = "下载安装", danger = true,
            onConfirm = { pendingInstall = null; vm.installRemoteModule(m) },
            onDismiss = { pendingInstall = null }
        )
    }
}
