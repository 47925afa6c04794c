/*
 * Shows a searchable list of key/value pairs from vm.properties, lets the user copy all of them,
 * and lets the user edit one through a dialog. The query q filters the list on every
 * recomposition. Tapping a row fills editingKey and editValue, which makes the dialog appear.
 * Applying passes the edited text to vm.setProperty and closes the dialog by clearing editingKey.
 */
package com.fentero.toolbox.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentero.toolbox.ui.DividerLine
import com.fentero.toolbox.ui.MainViewModel
import com.fentero.toolbox.ui.Palette
import com.fentero.toolbox.ui.SearchField
import com.fentero.toolbox.ui.TopHeader

// ===== 系统属性 =====
@Composable
fun PropertiesScreen(vm: MainViewModel, onBack: () -> Unit) {
    // The search text; a blank value shows the whole list.
    var q by remember { mutableStateOf("") }
    // Non-null while the edit dialog is open, holding the key of the row that was tapped.
    var editingKey by remember { mutableStateOf<String?>(null) }
    // A working copy of the value being edited; it reaches the view model only when the user
    // presses apply.
    var editValue by remember { mutableStateOf("") }
    val clip = LocalClipboardManager.current

    // Runs once when the screen enters composition. The emptiness check keeps an already loaded
    // list, but an empty result is loaded again the next time the screen opens.
    LaunchedEffect(Unit) { if (vm.properties.isEmpty()) vm.loadProperties() }

    // Matches the key or the value, ignoring case. For example, q = "SDK" keeps a pair whose key
    // is "ro.build.version.sdk". A query of only spaces counts as blank.
    val shown = if (q.isBlank()) vm.properties
    else vm.properties.filter { it.first.contains(q, true) || it.second.contains(q, true) }

    Column(Modifier.fillMaxSize()) {
        // The subtitle counts the full list, not the filtered one. The copy button joins every
        // pair as "key=value" lines and also ignores the search.
        TopHeader(
            "系统属性", "${vm.properties.size} 项 · 点击编辑",
            onBack,
            trailing = {
                IconButton(onClick = { clip.setText(AnnotatedString(vm.properties.joinToString("\n") { "${it.first}=${it.second}" })) }) {
                    Icon(Icons.Outlined.ContentCopy, null, tint = Palette.primary)
                }
            },
        )
        SearchField(q, { q = it }, "搜索属性名或值", Modifier.fillMaxWidth().padding(horizontal = 18.dp))
        Text(
            "修改使用 resetprop（Magisk）或 setprop，部分属性重启后会恢复。",
            color = Palette.faint, style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)
        )
        LazyColumn(Modifier.fillMaxSize()) {
            // Keys serve as stable item keys, so they must be unique within vm.properties. Each
            // Pair is destructured into the key k and the value v.
            items(shown, key = { it.first }) { (k, v) ->
                Column(
                    Modifier.fillMaxWidth().clickable { editingKey = k; editValue = v }.padding(horizontal = 18.dp, vertical = 9.dp)
                ) {
                    Text(k, color = Palette.primary.copy(0.85f), style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(2.dp))
                    // A blank value is shown with a placeholder only. Tapping the row still starts
                    // the edit from the blank string.
                    Text(v.ifBlank { "(空)" }, color = Palette.text, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace), maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                DividerLine(Modifier.padding(horizontal = 18.dp))
            }
        }
    }

    // Composed after the Column so it sits on top, and only while editingKey is set. Apply sends
    // key and editValue to setProperty. Dismissing or cancelling only clears editingKey and leaves
    // the property unchanged.
    editingKey?.let { key ->
        AlertDialog(
            onDismissRequest = { editingKey = null },
            title = { Text("编辑属性") },
            text = {
                Column {
                    Text(key, color = Palette.primary, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
                    Spacer(Modifier.height(10.dp))
                    // Starts with the tapped row's value and keeps every keystroke in editValue.
                    BasicTextField(
                        value = editValue, onValueChange = { editValue = it },
                        textStyle = androidx.compose.ui.text.TextStyle(color = Palette.text, fontSize = 14.sp, fontFamily = FontFamily.Monospace),
                        cursorBrush = SolidColor(Palette.primary),
                        modifier = Modifier.fillMaxWidth(),
                        decorationBox = { inner ->
                            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Palette.surfaceHigh).padding(12.dp)) { inner() }
                        }
                    )
                    Spacer(Modifier.height(10.dp))
                    // An empty field is passed to setProperty as an empty string.
                    Text("留空表示清空该属性值。", color = Palette.faint, style = MaterialTheme.typography.labelSmall)
                }
            },
            confirmButton = { TextButton(onClick = { vm.setProperty(key, editValue); editingKey = null }, colors = ButtonDefaults.textButtonColors(contentColor = Palette.primary)) { Text("应用") } },
            dismissButton = { TextButton(onClick = { editingKey = null }, colors = ButtonDefaults.textButtonColors(contentColor = Palette.muted)) { Text("取消") } },
            containerColor = Palette.surfaceHigh,
            titleContentColor = Palette.text,
            shape = RoundedCornerShape(24.dp),
        )
    }
}
