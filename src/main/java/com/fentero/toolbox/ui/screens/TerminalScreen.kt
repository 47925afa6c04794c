/*
 * Renders a root shell screen: a scrolling log of output lines, a busy indicator, a row of preset
 * command chips and a single-line input. Apart from the typed text and the scroll position, all
 * state lives in MainViewModel. Commands go out through terminalRun, and the screen reads back
 * vm.terminal, vm.termBusy and vm.termCwd, recomposing as they change. TermLineRow colours each
 * log entry by its kind and makes it selectable.
 */
package com.fentero.toolbox.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentero.toolbox.core.TermLine
import com.fentero.toolbox.ui.Ico
import com.fentero.toolbox.ui.MainViewModel
import com.fentero.toolbox.ui.Palette
import com.fentero.toolbox.ui.TopHeader

/**
 * Preset commands shown as tappable chips. Each string, pipes and quotes included, is passed
 * unchanged to terminalRun, and the typed input is left as it is.
 */
private val quickCommands = listOf(
    "id", "df -h", "ls /data/adb/modules", "getprop ro.build.version.release",
    "mount | grep -E ' /data | /system '", "cat /proc/cpuinfo | head -n 20",
)

@Composable
fun TerminalScreen(vm: MainViewModel) {
    // Holds only the draft command text; remember keeps it across recompositions but not once the
    // composable leaves the composition.
    var input by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    val clipboard = LocalClipboardManager.current

    // 清空输入框后执行原输入
    fun submit() {
        // The text is captured before input is cleared, so the view model still receives the
        // command. A blank string is passed on too, since submit does no emptiness check.
        val cmd = input
        input = ""
        vm.terminalRun(cmd)
    }

    // 自动滚动到最新一行
    LaunchedEffect(vm.terminal.size) {
        // Keyed on the list size, so only adding or removing entries triggers a scroll, not an
        // edit to an existing line's text. The emptiness guard matters after a clear, when
        // lastIndex would be -1.
        if (vm.terminal.isNotEmpty()) listState.animateScrollToItem(vm.terminal.lastIndex)
    }

    Column(Modifier.fillMaxSize().imePadding(), verticalArrangement = Arrangement.Top) {
        // The subtitle falls back to "android" when vm.device or its device field is null. It is
        // followed by the view model's current directory, for example root@android : /.
        TopHeader(
            title = "终端",
            subtitle = "root@${vm.device?.device ?: "android"} : ${vm.termCwd}",
        ) {
            // Copies the whole log as plain text, one entry per line in list order, without the
            // per-kind colouring.
            IconButton(onClick = {
                clipboard.setText(AnnotatedString(vm.terminal.joinToString("\n") { it.text }))
            }) {
                Icon(Ico.copy, null, modifier = Modifier.size(18.dp), tint = Palette.faint)
            }
            // Clearing goes through the view model; the resulting size change re-runs the scroll
            // effect, which then does nothing because the list is empty.
            IconButton(onClick = { vm.clearTerminal() }) {
                Icon(Ico.delete, null, modifier = Modifier.size(18.dp), tint = Palette.faint)
            }
        }

        // 输出区
        Box(Modifier.weight(1f)) {
            // With no entries, a help text replaces the list, so listState is not attached to
            // anything until the first line arrives.
            if (vm.terminal.isEmpty()) {
                Column(
                    Modifier.fillMaxSize().padding(horizontal = 28.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("ROOT SHELL", color = Palette.faint, style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "命令以 root 身份执行，每条命令独立启动 shell。\n支持 cd 切换目录，clear 清空输出。",
                        color = Palette.muted, textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                // This is the same listState that the auto-scroll effect above drives, so
                // programmatic and user scrolling share one position.
                LazyColumn(
                    Modifier.fillMaxSize(), state = listState,
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
                ) {
                    // The index is ignored and no key is given, so rows are identified by
                    // position; after a clear and refill, new lines reuse the old slots.
                    itemsIndexed(vm.terminal) { _, line ->
                        TermLineRow(line)
                    }
                }
            }
        }

        // The indicator row appears only while termBusy is true, taking height from the weighted
        // output box above.
        if (vm.termBusy) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(Modifier.size(11.dp), color = Palette.primary, strokeWidth = 1.5.dp)
                Spacer(Modifier.width(7.dp))
                Text("执行中…", color = Palette.faint, style = MaterialTheme.typography.labelSmall)
            }
        }

        // 快捷命令
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // Chips call terminalRun directly, bypassing submit, and stay clickable whatever
            // termBusy is.
            quickCommands.forEach { cmd ->
                Text(
                    cmd,
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(Palette.controlBg)
                        .border(1.dp, Palette.controlBorder, RoundedCornerShape(50))
                        .clickable { vm.terminalRun(cmd) }.padding(horizontal = 10.dp, vertical = 6.dp),
                    color = Palette.muted, style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
                )
            }
        }

        // 输入行
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF0B111D))
                .border(1.dp, Color.White.copy(alpha = 0.09f), RoundedCornerShape(16.dp))
                .padding(start = 13.dp, end = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed prompt glyph; it does not change with the directory or the command state.
            Text("$", color = Palette.cyan, style = MaterialTheme.typography.titleMedium.copy(fontFamily = FontFamily.Monospace))
            Spacer(Modifier.width(8.dp))
            // The keyboard's Send action calls submit without checking termBusy; only the icon
            // button below is disabled while busy.
            BasicTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(
                    color = Color(0xFFE8F0FF), fontSize = 14.sp, fontFamily = FontFamily.Monospace,
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { submit() }),
                singleLine = true,
                cursorBrush = SolidColor(Palette.cyan),
                decorationBox = { inner ->
                    Box(Modifier.padding(vertical = 13.dp)) {
                        // The placeholder is drawn before inner(), so the caret and the typed text
                        // render on top of it. It disappears as soon as input has any character.
                        if (input.isEmpty()) {
                            Text("输入命令…", color = Color.White.copy(alpha = 0.35f), style = MaterialTheme.typography.bodyMedium)
                        }
                        inner()
                    }
                },
            )
            // Disabled while termBusy, with the tint dimmed to match; otherwise it runs the same
            // submit path as the keyboard Send action.
            IconButton(onClick = { submit() }, enabled = !vm.termBusy) {
                Icon(Ico.terminal, "执行", modifier = Modifier.size(20.dp),
                    tint = if (vm.termBusy) Palette.faint else Palette.cyan)
            }
        }
    }
}

@Composable
private fun TermLineRow(line: TermLine) {
    // Any kind not listed gets the normal text colour, so a new Kind value renders as plain output
    // until it is mapped here.
    val color = when (line.kind) {
        TermLine.Kind.INPUT -> Palette.primary
        TermLine.Kind.ERROR -> Palette.red
        TermLine.Kind.INFO -> Palette.faint
        else -> Palette.text
    }
    // Each line gets its own SelectionContainer, so a text selection cannot span more than one log
    // entry.
    SelectionContainer {
        Text(
            line.text,
            style = TextStyle(color = color, fontSize = 11.5.sp, lineHeight = 16.sp, fontFamily = FontFamily.Monospace),
            modifier = Modifier.fillMaxWidth().padding(vertical = 1.5.dp),
        )
    }
}
