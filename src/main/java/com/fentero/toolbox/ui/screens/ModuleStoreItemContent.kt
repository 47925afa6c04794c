/*
 * Adds one lazy-list row per remote module, each drawn as a glass card whose content gets the
 * module and the single confirm state shared by all cards. ModuleCardContent is that content, also
 * used by ModuleStoreScreen's list.
 */
package com.fentero.toolbox.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.fentero.toolbox.core.ModuleStoreRepo
import com.fentero.toolbox.ui.GlassCard
import com.fentero.toolbox.ui.Ico
import com.fentero.toolbox.ui.Palette

// One glass card per remote module in the store list.
fun LazyListScope.ModuleStoreItemContent(
    items: List<ModuleStoreRepo.RemoteModule>,
    confirm: MutableState<ModuleStoreRepo.RemoteModule?>
) {
    // No key is given, so rows are tracked by position in the list.
    items(items) { m ->
        GlassCard(padding = 14) { ModuleCardContent(m, confirm) }
    }
}

/** One remote module: name, full name, description, stars and update date; the chevron asks to install it. */
@Composable
internal fun ModuleCardContent(m: ModuleStoreRepo.RemoteModule, confirm: MutableState<ModuleStoreRepo.RemoteModule?>) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Box(
            modifier = Modifier.size(38.dp).clip(RoundedCornerShape(12.dp)).background(Palette.violet.copy(alpha = 0.10f)),
            contentAlignment = Alignment.Center
        ) { Icon(Ico.module, null, tint = Palette.violet, modifier = Modifier.size(18.dp)) }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(m.name, color = Palette.text, maxLines = 1, style = MaterialTheme.typography.titleSmall)
            Text(m.fullName, color = Palette.muted, maxLines = 1, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(3.dp))
            // The description is capped at two lines and ends with an
            // ellipsis.
            Text(m.description, color = Palette.faint, style = MaterialTheme.typography.labelSmall,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Ico.speed, null, modifier = Modifier.size(11.dp), tint = Palette.amber)
                // The leading space separates the count from the icon before
                // it.
                Text(" ${m.stars}", color = Palette.faint, style = MaterialTheme.typography.labelSmall)
                Text("  ·  ${m.updated}", color = Palette.faint, style = MaterialTheme.typography.labelSmall)
            }
        }
        Spacer(Modifier.width(8.dp))
        // Only this icon is clickable, not the whole card. The text is its
        // content description.
        Icon(Ico.chevron, "安装", tint = Palette.primary,
            modifier = Modifier.size(18.dp).clickable { confirm.value = m })
    }
}
