/*
 * Renders one row of an APK's entry listing, taking the entry at position i in items. Directories
 * get a folder icon in the primary tint and no size. Files get an article icon in the muted tint
 * and their size through Fmt.bytes. Tapping a file row asks the view model to preview that entry
 * by name, and tapping a directory does nothing.
 */
package com.fentero.toolbox.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.fentero.toolbox.core.ApkInspector
import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.ui.Ico
import com.fentero.toolbox.ui.MainViewModel
import com.fentero.toolbox.ui.Palette

internal class ApkEntryItem(private val items: List<ApkInspector.Entry>, private val vm: MainViewModel) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        // i must be a valid index into items, or List.get throws IndexOutOfBoundsException.
        val e = items[i]
        // clip comes before clickable so the press feedback stays inside the rounded corners.
        // Padding comes after clickable so the padded area still responds to taps.
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .clickable(onClick = remember(e, vm) { { if (!e.isDir) vm.apkPreviewEntry(e.name) } })
            .padding(horizontal = 4.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(if (e.isDir) Ico.folder else Ico.article, null, Modifier.size(17.dp),
                tint = if (e.isDir) Palette.primary else Palette.muted)
            Spacer(Modifier.width(9.dp))
            // weight(1f) gives the name the remaining width, cut to one ellipsized line, so the
            // size text at the end stays visible.
            Text(e.name, Modifier.weight(1f), color = Palette.text,
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                overflow = TextOverflow.Ellipsis, maxLines = 1)
            Text(if (e.isDir) "" else Fmt.bytes(e.size), color = Palette.faint,
                style = MaterialTheme.typography.labelSmall)
        }
    }
}
