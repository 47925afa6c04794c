/*
 * Shared glass widgets used by every screen: header, card, buttons, pills, dialogs, inputs and
 * small rows. Colours come from Palette and Grad, so they follow the installed theme.
 */
package com.fentero.toolbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 页面标题栏：可选返回键、标题、副标题和右侧操作。 */
@Composable
fun TopHeader(
    title: String,
    subtitle: String = "",
    onBack: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // statusBarsPadding keeps the header below the status bar, which the screen content would
    // otherwise reach because MainActivity draws edge to edge.
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(start = 12.dp, end = 8.dp, top = 10.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without onBack, the back button is omitted and a 6dp spacer keeps the title off the
        // edge, so the title shifts left compared with headers that have a back button.
        if (onBack != null) {
            Box(
                Modifier.size(38.dp).clip(CircleShape).background(Palette.controlBg)
                    .border(1.dp, Palette.controlBorder, CircleShape).clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) { Icon(Ico.back, "返回", Modifier.size(18.dp), tint = Palette.text) }
            // The 38dp button plus this 10dp gap sets where the title starts when a back button is
            // present.
            Spacer(Modifier.width(10.dp))
        } else Spacer(Modifier.width(6.dp))
        // weight(1f) gives the titles all the width the trailing actions leave, which pushes those
        // actions to the right edge. Overlong text is ellipsized rather than squeezing them.
        Column(Modifier.weight(1f)) {
            Text(title, color = Palette.text, style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An empty subtitle is skipped entirely, so the header is one line shorter and the row
            // centres the title vertically.
            if (subtitle.isNotEmpty()) Text(subtitle, color = Palette.muted, style = MaterialTheme.typography.labelSmall,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The trailing actions are drawn last, at the right end of the row, and run in RowScope so
        // callers may use weight or alignment.
        trailing()
    }
}

/** 玻璃卡片：上下渐变底色、细边框、圆角；padding 以 dp 计。 */
@Composable
fun GlassCard(modifier: Modifier = Modifier, padding: Int = 16, content: @Composable ColumnScope.() -> Unit) {
    // The card's corner radius is fixed at 22dp for every card and used for both clip and border.
    val shape = RoundedCornerShape(22.dp)
    // The caller's modifier comes first, so its margins sit outside the rounded background.
    // padding is an Int converted to dp, so padding = 0 lets content run to the edges under the
    // clip.
    Column(
        modifier.fillMaxWidth().clip(shape)
            .background(Brush.verticalGradient(listOf(Palette.cardTop, Palette.cardBottom)))
            .border(1.dp, Palette.glassBorder, shape)
            .padding(padding.dp),
        content = content,
    )
}

/**
 * 二次确认对话框。typeMatch 非空时需要输入同样的文字，确认按钮才可用；path 以等宽字体单独显示。
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String = "确定",
    danger: Boolean = false,
    path: String? = null,
    typeMatch: String? = null,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // typed is remembered per typeMatch, so the text box is cleared whenever a different
    // confirmation word is required.
    var typed by remember(typeMatch) { mutableStateOf("") }
    // accent colours both the confirm button and the path text, so a dangerous action shows its
    // path in red.
    val accent = if (danger) Palette.red else Palette.primary
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = typeMatch == null || typed == typeMatch,
                colors = ButtonDefaults.textButtonColors(contentColor = accent)) { Text(confirmLabel) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, colors = ButtonDefaults.textButtonColors(contentColor = Palette.muted)) { Text("取消") }
        },
        icon = if (danger) { { Icon(Ico.warning, null, tint = Palette.red) } } else null,
        title = { Text(title) },
        text = {
            Column {
                Text(message, color = Palette.muted, style = MaterialTheme.typography.bodyMedium)
                // A path is shown on its own line in monospace so it can be read separately from
                // the message.
                if (path != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(path, color = accent, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
                }
                // The typed confirmation is shown only when typeMatch is set, and the required
                // text also serves as the box's placeholder.
                if (typeMatch != null) {
                    Spacer(Modifier.height(12.dp))
                    Text("输入「$typeMatch」以确认", color = Palette.faint, style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.height(6.dp))
                    // InputBox is single-line, so the user cannot enter a line break in the
                    // confirmation.
                    InputBox(typed, { typed = it }, typeMatch, Modifier.fillMaxWidth())
                }
            }
        },
        shape = RoundedCornerShape(24.dp),
        containerColor = Palette.surfaceHigh,
        titleContentColor = Palette.text,
    )
}

/** 描边淡色按钮。 */
@Composable
fun GhostButton(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    tint: Color = Palette.primary,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    // The background uses tint at 10% alpha and the border at 24%. clip comes before clickable so
    // the ripple stays inside the rounded shape, and the padding after clickable makes the whole
    // padded area tappable.
    Row(
        modifier.clip(shape).background(tint.copy(alpha = 0.10f)).border(1.dp, tint.copy(alpha = 0.24f), shape)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon, no spacer is added either, so the text is centred alone.
        if (icon != null) {
            Icon(icon, null, Modifier.size(16.dp), tint = tint)
            Spacer(Modifier.width(6.dp))
        }
        Text(text, color = tint, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** 渐变主按钮。 */
@Composable
fun GradientButton(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    gradient: List<Color> = Grad.primary,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    // The gradient runs left to right across the button. The 35% white border is fixed and does
    // not follow the palette, so the edge stays light in both day and night themes.
    Row(
        modifier.clip(shape).background(Brush.horizontalGradient(gradient))
            .border(1.dp, Color.White.copy(alpha = 0.35f), shape)
            .clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon and text both use Palette.onAccent, so the gradient must be dark enough for that
        // colour to stay readable.
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp), tint = Palette.onAccent)
            Spacer(Modifier.width(7.dp))
        }
        Text(text, color = Palette.onAccent, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** 小标签。 */
@Composable
fun Pill(text: String, color: Color = Palette.primary) {
    // RoundedCornerShape(50) is 50 percent of the height, so the pill has fully rounded ends at
    // any text size. The background is the text colour at 13% alpha.
    Text(
        text, color = color, style = MaterialTheme.typography.labelSmall, maxLines = 1,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.13f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

/** 空状态：图标 + 标题 + 说明，水平居中。 */
@Composable
fun EmptyState(icon: ImageVector, title: String, message: String) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 56dp icon tile uses the primary colour at 12% alpha behind a 26dp primary icon.
        Box(
            Modifier.size(56.dp).clip(RoundedCornerShape(18.dp)).background(Palette.primary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, Modifier.size(26.dp), tint = Palette.primary) }
        Spacer(Modifier.height(12.dp))
        Text(title, color = Palette.text, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        // An empty message is skipped along with its spacer, leaving just the icon and title.
        if (message.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(message, color = Palette.muted, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
        }
    }
}

/** 分组标题。 */
@Composable
fun SectionHeader(text: String, modifier: Modifier = Modifier) {
    Text(
        text, modifier.padding(top = 18.dp, bottom = 8.dp, start = 2.dp),
        color = Palette.muted, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold,
    )
}

/** 带放大镜图标的单行搜索框。 */
@Composable
fun SearchField(value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    // The shared InputBox is used with the search icon, so it looks identical to the
    // typed-confirmation field apart from the icon.
    InputBox(value, onValueChange, placeholder, modifier, Ico.search)
}

/** 1dp 分隔线。 */
@Composable
fun DividerLine(modifier: Modifier = Modifier) {
    // The height is fixed at 1dp and the width fills the parent; the line uses the softer border
    // colour.
    Box(modifier.fillMaxWidth().height(1.dp).background(Palette.borderSoft))
}

/** 左标签、右数值的信息行；mono 时数值用等宽字体。 */
@Composable
fun InfoRow(label: String, value: String, mono: Boolean = false, valueColor: Color = Palette.text) {
    // The label keeps its natural width and the value takes the rest through weight(1f), so long
    // values wrap or ellipsize instead of the label.
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Palette.muted, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.width(12.dp))
        // The value is right-aligned and limited to two lines before an ellipsis, and mono swaps
        // only the font family of bodySmall.
        Text(
            value, Modifier.weight(1f), color = valueColor, textAlign = TextAlign.End,
            style = MaterialTheme.typography.bodySmall.let { if (mono) it.copy(fontFamily = FontFamily.Monospace) else it },
            maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
    }
}

/** 占用条：标签、数值文字和 0..1 的比例。 */
@Composable
fun MetricBar(label: String, text: String, ratio: Float, color: Color) {
    Column(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) on the label pushes the value text to the right edge of the row.
            Text(label, Modifier.weight(1f), color = Palette.muted, style = MaterialTheme.typography.bodySmall)
            Text(text, color = Palette.text, style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace))
        }
        Spacer(Modifier.height(6.dp))
        // ratio is clamped to 0..1, so a negative value shows an empty bar and 1.2 a full one. For
        // example, 0.82 fills 82% of the track.
        LinearProgressIndicator(
            progress = { ratio.coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
            color = color, trackColor = Palette.track, drawStopIndicator = {},
        )
    }
}

/** 开关。 */
@Composable
fun ToggleSwitch(checked: Boolean, onChange: (Boolean) -> Unit) {
    // Both states take their colours from Palette, so the switch follows the installed theme while
    // keeping the Material Switch behaviour.
    Switch(
        checked = checked, onCheckedChange = onChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Palette.onAccent, checkedTrackColor = Palette.primary, checkedBorderColor = Palette.primary,
            uncheckedThumbColor = Palette.faint, uncheckedTrackColor = Palette.track, uncheckedBorderColor = Palette.controlBorder,
        ),
    )
}

/** 应用标志：渐变圆角方块里的工具图标。 */
@Composable
fun LogoMark(sizeDp: Int) {
    // The corner radius and icon size scale with sizeDp. For example, sizeDp = 40 gives 12dp
    // corners and a 20dp icon, so the logo keeps its proportions at any size.
    Box(
        Modifier.size(sizeDp.dp).clip(RoundedCornerShape((sizeDp * 0.3f).dp)).background(Brush.linearGradient(Grad.primary))
            .border(1.dp, Color.White.copy(alpha = 0.45f), RoundedCornerShape((sizeDp * 0.3f).dp)),
        contentAlignment = Alignment.Center,
    ) { Icon(Ico.build, null, Modifier.size((sizeDp * 0.5f).dp), tint = Color.White) }
}

/** 搜索框与确认输入共用的输入框。 */
@Composable
internal fun InputBox(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
) {
    // singleLine keeps the field to one line. Styling lives in decorationBox, so the rounded
    // background, border and icon wrap the editable text rather than replacing it.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = TextStyle(color = Palette.text, fontSize = 14.sp),
        singleLine = true,
        cursorBrush = SolidColor(Palette.primary),
        decorationBox = { inner ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Palette.inputBg)
                    .border(1.dp, Palette.controlBorder, RoundedCornerShape(14.dp))
                    .padding(horizontal = 12.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (icon != null) {
                    Icon(icon, null, Modifier.size(16.dp), tint = Palette.faint)
                    Spacer(Modifier.width(8.dp))
                }
                // weight(1f) gives the text area all the width left after the optional icon, so
                // taps and the cursor cover the remaining row.
                Box(Modifier.weight(1f)) {
                    // The placeholder is drawn in the same Box before inner(), underneath the
                    // editable text, and only while value is empty. It disappears with the first
                    // typed character.
                    if (value.isEmpty()) Text(placeholder, color = Palette.faint, style = MaterialTheme.typography.bodyMedium)
                    inner()
                }
            }
        },
    )
}
