/*
 * Full-screen pieces drawn by the app shell: the ambient background behind every screen, the
 * overlay that blocks input while an operation runs, and the dialog that shows a long text result.
 */
package com.fentero.toolbox.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentero.toolbox.core.LogPayload
import com.fentero.toolbox.core.Operation

/** 氛围背景：底色渐变、四团柔和色块和顶部高光，内容画在其上。 */
@Composable
fun AmbientBackground(content: @Composable BoxScope.() -> Unit) {
    // The full-screen vertical gradient from Palette.bg to Palette.bgWarm is the lowest layer. The
    // Canvas and then content are children drawn in declaration order, so the blobs and gloss
    // always lie under the screen content.
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Palette.bg, Palette.bgWarm)))) {
        // Each blob colour is paired by index with spots[i] below, so both lists must keep the
        // same length (four) or blobs[i] throws.
        val blobs = listOf(Palette.blob1, Palette.blob2, Palette.blob3, Palette.blob4)
        Canvas(Modifier.fillMaxSize()) {
            // Centres as fractions of the canvas, radii as fractions of its width.
            val spots = listOf(Triple(0.1f, 0.08f, 0.75f), Triple(0.95f, 0.22f, 0.65f), Triple(0.0f, 0.62f, 0.7f), Triple(0.9f, 0.92f, 0.8f))
            // Each Triple is destructured as (x, y, r). For example, on a 1080 by 2400 canvas the
            // first spot is centred at (108, 192) with a radius of 810.
            spots.forEachIndexed { i, (x, y, r) ->
                val c = Offset(size.width * x, size.height * y)
                val radius = size.width * r
                // The brush and the circle use the same centre and radius, so the radial fade from
                // 45% alpha to transparent ends exactly at the rim and overlapping blobs blend
                // without hard edges.
                drawCircle(Brush.radialGradient(listOf(blobs[i].copy(alpha = 0.45f), Color.Transparent), c, radius), radius, c)
            }
            // The gloss is drawn after the blobs so it lies over them. It fades to transparent by
            // 35% of the height, for example by y = 840 on a 2400-pixel-tall canvas.
            drawRect(Brush.verticalGradient(listOf(Palette.gloss, Color.Transparent), 0f, size.height * 0.35f))
        }
        // Content runs in the outer BoxScope, so callers can align children with Box modifiers
        // over the whole background.
        content()
    }
}

/** 操作遮罩：标题、说明；progress < 0 时转圈，否则显示进度条。遮罩吞掉所有点击。 */
@Composable
fun OperationOverlay(op: Operation) {
    // The clickable has an empty handler and indication = null, so every tap on the scrim is
    // consumed without a ripple. This keeps the controls underneath unpressable while the
    // operation is shown.
    Box(
        Modifier.fillMaxSize().background(Palette.scrim)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { },
        contentAlignment = Alignment.Center,
    ) {
        // One shape is used for both clip and border so the 1dp outline follows the same rounded
        // corners as the clipped gradient.
        val shape = RoundedCornerShape(24.dp)
        // The modifier order matters: the 32dp padding is the outer margin, the width is capped at
        // 340dp, clip, background and border then apply to that box, and the final 22dp padding is
        // the inner spacing.
        Column(
            Modifier.padding(32.dp).widthIn(max = 340.dp).fillMaxWidth().clip(shape)
                .background(Brush.verticalGradient(listOf(Palette.cardTop, Palette.cardBottom)))
                .border(1.dp, Palette.glassBorder, shape).padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A negative progress means indeterminate. The spinner and the bar use complementary
            // tests on zero, so exactly one of them is shown.
            if (op.progress < 0f) {
                CircularProgressIndicator(Modifier.size(34.dp), color = Palette.primary, strokeWidth = 3.dp)
                Spacer(Modifier.height(16.dp))
            }
            Text(op.title, color = Palette.text, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
            if (op.detail.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                // The detail text is capped at four lines so a long message cannot push the card
                // past the screen.
                Text(op.detail, color = Palette.muted, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center, maxLines = 4)
            }
            // Any progress of zero or more shows the bar. Values are clamped to 0..1, so 1.3 draws
            // a full bar and reads 100%.
            if (op.progress >= 0f) {
                Spacer(Modifier.height(16.dp))
                LinearProgressIndicator(
                    progress = { op.progress.coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                    color = Palette.primary, trackColor = Palette.track, drawStopIndicator = {},
                )
                Spacer(Modifier.height(6.dp))
                // The percentage is truncated, not rounded, so a progress of 0.456 reads 45% and
                // only an exact 1.0 reads 100%.
                Text("${(op.progress.coerceIn(0f, 1f) * 100).toInt()}%", color = Palette.faint, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** 长文本结果：可滚动、可选择复制，带分享与关闭。 */
@Composable
fun TextResultDialog(res: LogPayload, onDismiss: () -> Unit, onShare: () -> Unit) {
    // Tapping outside the dialog and pressing the close button both call onDismiss, while the
    // share button only calls onShare and leaves the dialog open.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss, colors = ButtonDefaults.textButtonColors(contentColor = Palette.primary)) { Text("关闭") }
        },
        dismissButton = {
            TextButton(onClick = onShare, colors = ButtonDefaults.textButtonColors(contentColor = Palette.muted)) { Text("分享") }
        },
        title = { Text(res.title) },
        text = {
            Box(
                Modifier.fillMaxWidth().heightIn(max = 420.dp).clip(RoundedCornerShape(14.dp))
                    .background(Palette.inputBg).verticalScroll(rememberScrollState()).padding(10.dp),
            ) {
                // SelectionContainer lets the user select and copy parts of the output, not only
                // share all of it.
                SelectionContainer {
                    // Empty content shows a placeholder so the scroll box never appears blank.
                    // Monospace at 11sp keeps columns in shell output aligned.
                    Text(res.content.ifEmpty { "（无输出）" }, color = Palette.text, fontSize = 11.sp, lineHeight = 15.sp, fontFamily = FontFamily.Monospace)
                }
            }
        },
        shape = RoundedCornerShape(24.dp),
        containerColor = Palette.surfaceHigh,
        titleContentColor = Palette.text,
    )
}
