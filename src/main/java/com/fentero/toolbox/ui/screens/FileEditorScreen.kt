/*
 * Shows a text file held in MainViewModel's editor fields and lets the user edit and save it. The
 * view model owns all the state: this screen reads the path, loading, error, truncation and text
 * fields, writes only fmEditorText, and hands saving to fmSaveEditor. The body picks one of three
 * states: a spinner while loading, an error panel, or a monospace text field with status and size
 * hints. Truncated content is made read-only, and the save button is withheld.
 */
package com.fentero.toolbox.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentero.toolbox.ui.EmptyState
import com.fentero.toolbox.ui.Ico
import com.fentero.toolbox.ui.MainViewModel
import com.fentero.toolbox.ui.Palette
import com.fentero.toolbox.ui.Pill
import com.fentero.toolbox.ui.TopHeader

/**
 * 文件编辑器：只读查看 + 显式编辑/保存。截断文件只读明示，且不提供保存。
 */
@Composable
fun FileEditorScreen(vm: MainViewModel, onBack: () -> Unit) {
    val path = vm.fmEditorPath
    // The header title is the last path segment, so "/sdcard/notes/a.txt" gives "a.txt". A path
    // with no slash is used whole, and a null path falls back to a generic label.
    val title = path?.substringAfterLast('/') ?: "文本编辑"
    Column(Modifier.fillMaxSize()) {
        TopHeader(title, path ?: "", onBack = onBack) {
            // Save appears only when all four conditions hold: a path exists, loading is done,
            // there is no error, and the text is not truncated. This keeps a partial or failed
            // load from being written back.
            if (path != null && !vm.fmEditorLoading && vm.fmEditorError == null && !vm.fmEditorTruncated)
                IconButton(onClick = { vm.fmSaveEditor() }) {
                    Icon(Ico.save, "保存", tint = Palette.primary)
                }
        }
        Column(
            Modifier
                .fillMaxSize()
                .imePadding()
                .padding(start = 16.dp, end = 16.dp, bottom = 10.dp)
        ) {
            // Branch order matters here. Loading is checked before error, so a stale error stays
            // hidden while a reload is running.
            when {
                vm.fmEditorLoading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(color = Palette.primary, strokeWidth = 2.dp)
                }
                // A view-model property cannot be smart-cast after the null check, so the fallback
                // to an empty string is needed to get a non-null String.
                vm.fmEditorError != null -> EmptyState(Ico.error, "无法打开文件", vm.fmEditorError ?: "")
                else -> {
                    // The dirty flag compares the live text with the loaded original. Typing and
                    // then undoing back to the same content clears it again.
                    val dirty = vm.fmEditorText != vm.fmEditorOriginal
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The pill shows amber "unsaved" when the text is dirty, and the muted
                        // label otherwise.
                        Pill(if (dirty) "未保存" else "只读查看", if (dirty) Palette.amber else Palette.muted)
                        Spacer(Modifier.weight(1f))
                        // The count is the String length in UTF-16 units, so a character outside
                        // the BMP counts as 2.
                        Text("${vm.fmEditorText.length} 字符", style = MaterialTheme.typography.labelSmall,
                            color = Palette.faint)
                    }
                    // This warning and the readOnly flag below both follow fmEditorTruncated. They
                    // always agree with the hidden save button.
                    if (vm.fmEditorTruncated) Text(
                        "文件较大，只载入了开头部分；为避免截断文件，已禁用保存。",
                        style = MaterialTheme.typography.labelSmall, color = Palette.amber,
                        modifier = Modifier.padding(bottom = 6.dp)
                    )
                    Box(
                        Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(18.dp))
                            .background(Palette.surfaceHigh)
                            .border(1.dp, Palette.controlBorder, RoundedCornerShape(18.dp))
                            .padding(12.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        BasicTextField(
                            value = vm.fmEditorText,
                            onValueChange = { vm.fmEditorText = it },
                            readOnly = vm.fmEditorTruncated,
                            textStyle = TextStyle(
                                color = Palette.text, fontSize = 12.sp,
                                fontFamily = FontFamily.Monospace, lineHeight = 17.sp
                            ),
                            cursorBrush = SolidColor(Palette.primary),
                            modifier = Modifier.fillMaxSize(),
                            decorationBox = { inner ->
                                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                                    // The placeholder is drawn only for empty text, but inner()
                                    // always runs after it. The cursor and input stay live,
                                    // rendered on top of the hint.
                                    if (vm.fmEditorText.isEmpty()) Text(
                                        "空文件", color = Palette.faint,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                    inner()
                                }
                            }
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    // A fixed one-line hint, cut off with an ellipsis on narrow screens.
                    Text(
                        "仅支持 UTF-8 文本，单文件上限 256 KB",
                        style = MaterialTheme.typography.labelSmall,
                        color = Palette.faint, maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
