/*
 * Draws the partition row at a given list index and wires its click to onOpen with that partition.
 */
package com.fentero.toolbox.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.fentero.toolbox.core.Danger
import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.core.Partition
import com.fentero.toolbox.ui.GlassCard
import com.fentero.toolbox.ui.Ico
import com.fentero.toolbox.ui.Palette
import com.fentero.toolbox.ui.Pill

internal class PartitionItemContent(
    private val items: List<Partition>,
    private val onOpen: (Partition) -> Unit,
) {
    /**
     * The click lambda is remembered with onOpen and p as keys, so it stays the same instance
     * across recompositions until either of them changes.
     */
    @Composable fun LazyItemScope.Content(index: Int) { val p = items[index]; val onClick = remember(onOpen, p) { { onOpen(p) } }; PartitionRow(p, onClick) }
}

/** 危险等级对应的颜色：普通绿色、谨慎琥珀、危险红色。 */
internal val Danger.tint: Color
    get() = when (this) {
        Danger.SAFE -> Palette.green
        Danger.RISKY -> Palette.amber
        Danger.CRITICAL -> Palette.red
    }

/** 分区列表的一行：分区名、友好名称、大小、槽位和危险等级。 */
@Composable
internal fun PartitionRow(p: Partition, onClick: () -> Unit) {
    GlassCard(Modifier.clip(RoundedCornerShape(20.dp)).clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(p.danger.tint.copy(alpha = 0.13f)),
                contentAlignment = Alignment.Center,
            ) { Icon(Ico.storage, null, Modifier.size(20.dp), tint = p.danger.tint) }
            Spacer(Modifier.width(11.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    p.name,
                    style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                    color = Palette.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(
                    "${p.friendly} · ${Fmt.bytes(p.size)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = Palette.faint, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            p.slot?.let { Pill("槽位 $it", Palette.primary); Spacer(Modifier.width(6.dp)) }
            Pill(p.danger.label, p.danger.tint)
        }
    }
}
