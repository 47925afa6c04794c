/*
 * Renders a settings block into an enclosing Column: the current output base path, buttons to
 * choose a new directory or restore a fixed default, and the cache size with a clear button. The
 * caller supplies the view model, a document-tree picker launcher and a shared confirmation flag,
 * and calls invoke inside a ColumnScope to emit the rows. Picking a directory and confirming a
 * clear both end outside this class: the picker result goes to the launcher's own callback, and
 * the clear button only raises the flag.
 */
package com.fentero.toolbox.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.core.OutputStore
import com.fentero.toolbox.ui.DividerLine
import com.fentero.toolbox.ui.GhostButton
import com.fentero.toolbox.ui.Ico
import com.fentero.toolbox.ui.MainViewModel
import com.fentero.toolbox.ui.Palette

internal class AboutScreenContent(
    private val vm: MainViewModel,
    private val treePicker: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val confirmClear: MutableState<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            "\u8f93\u51fa\u76ee\u5f55",
            color = Palette.muted,
            style = MaterialTheme.typography.labelSmall
        )
        val outputBase = vm.outputBase
        // The monospace style keeps path characters evenly spaced, and the two-line limit below
        // stops a long path from pushing the buttons down.
        val style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace)
        Text(
            outputBase,
            color = Palette.text,
            maxLines = 2,
            style = style
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            // launch(null) gives the picker no starting location; the chosen tree arrives through
            // the callback registered with the launcher, not here.
            GhostButton(
                text = "\u9009\u62e9\u76ee\u5f55",
                modifier = Modifier.weight(1.0f),
                icon = Ico.folder,
                tint = Palette.primary,
                onClick = {
                    treePicker.launch(null)
                }
            )
            // Writes a fixed path through updateOutputPath rather than setting outputBase
            // directly, so any handling in that method also applies to the reset.
            GhostButton(
                text = "\u6062\u590d\u9ed8\u8ba4",
                modifier = Modifier.weight(1.0f),
                icon = Ico.restore,
                tint = Palette.muted,
                onClick = {
                    vm.updateOutputPath(OutputStore.DEFAULT)
                }
            )
        }
        Spacer(Modifier.height(10.dp))
        DividerLine()
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1.0f)) {
                Text(
                    "\u5de5\u5177\u7bb1\u7f13\u5b58",
                    color = Palette.text,
                    style = MaterialTheme.typography.bodyMedium
                )
                // cacheSize is read from the view model on each composition and turned into
                // display text by Fmt.bytes.
                Text(
                    "${Fmt.bytes(vm.cacheSize)} \u00b7 \u590d\u5236\u7684 OTA / \u89e3\u5305\u4e34\u65f6\u6587\u4ef6",
                    color = Palette.muted,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // Clearing never starts here; the button only sets the caller-owned flag to true, and
            // whatever observes that flag must show the confirmation and reset it.
            GhostButton(
                text = "\u6e05\u7406",
                icon = Ico.delete,
                tint = Palette.red,
                onClick = {
                    confirmClear.value = true
                }
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "\u5907\u4efd\u3001\u62c6\u5305\u3001super \u6253\u5305\u3001\u5361\u5237\u5305\u548c\u65e5\u5fd7\u90fd\u4f1a\u5199\u5165\u4e0a\u9762\u7684\u8f93\u51fa\u76ee\u5f55\u3002",
            color = Palette.faint,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * The storage block of the settings screen. The caller keeps the clear-cache flag as a plain value
 * with a setter; AboutScreenContent writes it through a MutableState that forwards to that setter.
 */
@Composable
internal fun ColumnScope.StorageContent(
    vm: MainViewModel,
    treePicker: ManagedActivityResultLauncher<Uri?, Uri?>,
    confirmClear: Boolean,
    onConfirmClear: (Boolean) -> Unit,
) {
    val flag = object : MutableState<Boolean> {
        override var value: Boolean
            get() = confirmClear
            set(v) = onConfirmClear(v)
        override fun component1() = value
        override fun component2() = onConfirmClear
    }
    with(AboutScreenContent(vm, treePicker, flag)) { invoke() }
}
