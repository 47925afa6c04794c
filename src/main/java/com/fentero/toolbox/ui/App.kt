/*
 * Root Compose shell that keeps a back stack of screens, draws the top one with an animated
 * transition, and floats a frosted-glass tab bar over it on top-level screens. Screen state lives
 * in `MainViewModel`. This composable reads `op`, `snack`, `toolResult` and `apkPreview` from it,
 * and calls back for ticker control, snack consumption, dialog dismissal and sharing. The
 * full-screen background is registered as the haze source, and `FlashBottomBar` blurs it through
 * the shared `HazeState`. Children of the outer `Box` stack in declaration order: content,
 * snackbar, bar, then the operation overlay on top.
 */
package com.fentero.toolbox.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.hazeChild
import dev.chrisbanes.haze.haze

/**
 * Only screens listed here count as top-level: they show the bottom bar, in this order. Screens
 * pushed on top of them (details, workshop, file manager …) are not listed, so the bar hides while
 * they are on top.
 */
private val tabs = listOf(
    Tab("首页", Ico.home, Screen.Home),
    Tab("分区", Ico.storage, Screen.Partitions),
    Tab("应用", Ico.apps, Screen.Apps),
    Tab("工具", Ico.build, Screen.Tools),
    Tab("终端", Ico.terminal, Screen.Terminal),
)

@Composable
fun FenteRoApp(model: MainViewModel = viewModel()) {
    // Starts with `Home`. Back pops only while more than one entry remains, and tab selection
    // clears then adds inside one handler, so those paths leave `stack.last()` below with an entry
    // to read.
    val stack = remember { mutableStateListOf<Screen>(Screen.Home) }
    val snackHost = remember { SnackbarHostState() }
    val hazeState = remember { HazeState() }
    val view = LocalView.current
    val appearance = ThemeController.appearance

    // Run the ticker only while the lifecycle is resumed.
    val lifecycle = LocalLifecycleOwner.current
    // Keyed on both lifecycle and model, so the observer is re-registered if either changes. The
    // ticker is also started immediately on entering composition, and the returned disposable stops it so
    // leaving composition does not leave it running.
    DisposableEffect(lifecycle, model) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> model.startTicker()
                // Stopping on both pause and stop keeps the ticker off whenever the activity is
                // not in the foreground. `ON_DESTROY` needs no branch because dispose already
                // stops it.
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> model.stopTicker()
                else -> Unit
            }
        }
        lifecycle.lifecycle.addObserver(observer)
        model.startTicker()
        LifecycleObserverDisposable(lifecycle, observer, model)
    }

    // Appearance-aware system bars: light scheme keeps icons readable on the light surface.
    SideEffect {
        (view.context as? android.app.Activity)?.window?.let {
            // `SideEffect` runs after every successful recomposition, so a change to
            // `ThemeController.appearance` re-applies bar icon colours. Only `DAY` requests light
            // bars, meaning dark icons. If the view's context is not an `Activity`, nothing is
            // changed.
            val controller = WindowCompat.getInsetsController(it, view)
            controller.isAppearanceLightStatusBars = appearance == Appearance.DAY
            controller.isAppearanceLightNavigationBars = appearance == Appearance.DAY
        }
    }

    // The `Unit` key runs `init` once each time this composable enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.init() }

    val snack = model.snack
    // Keyed on the message itself. A new message cancels the coroutine still waiting in
    // `showSnackbar` and starts over. After the snackbar is dismissed, `consumeSnack` clears it,
    // which changes the key to null, and the relaunched effect does nothing.
    LaunchedEffect(snack) {
        model.snack?.let {
            snackHost.showSnackbar(it)
            model.consumeSnack()
        }
    }

    // Block back while an operation runs; otherwise pop the screen stack.
    BackHandler(enabled = model.op != null) { }
    // When both handlers are enabled, the one composed later takes priority, but the `op` checks
    // make them mutually exclusive. While an operation runs, back is swallowed. With no operation
    // and a single entry, neither is enabled and back falls through to the activity.
    BackHandler(enabled = model.op == null && stack.size > 1) {
        // The editor and the inspector close their view-model state first, as their onBack does.
        when (stack.last()) {
            Screen.FileEditor -> model.fmCloseEditor()
            Screen.ApkInspector -> model.apkClose()
            else -> Unit
        }
        stack.removeAt(stack.lastIndex)
    }

    val current = stack.last()
    val navInsets = WindowInsets.navigationBars.asPaddingValues()
    // True only for the five tab screens. This single flag drives the bar's visibility, the
    // content's bottom padding and the snackbar offset.
    val showBottomBar = tabs.any { it.screen == current }

    Box(Modifier.fillMaxSize()) {
        // The ambient background is the haze source for the bottom bar.
        Box(
            Modifier
                .fillMaxSize()
                .haze(
                    state = hazeState,
                    style = HazeStyle(Color.White.copy(alpha = 0.18f), 26.dp, 0.03f),
                ),
        ) {
            AmbientBackground {
                Box(
                    Modifier
                        .fillMaxSize()
                        .padding(bottom = if (showBottomBar) 82.dp + navInsets.calculateBottomPadding() else 0.dp),
                ) {
                    // The same transition is used for pushing, popping and tab switches. On a
                    // 1080px-wide screen, the incoming screen starts 216px to the right (`it / 5`)
                    // at 97.5% scale. The outgoing one slides 135px left (`-it / 8`) while fading
                    // over 140ms, so it is gone before the 220ms fade-in completes.
                    AnimatedContent(
                        targetState = current,
                        transitionSpec = {
                            (
                                fadeIn(animationSpec = tween(220)) +
                                    slideInHorizontally(animationSpec = tween(320)) { it / 5 } +
                                    scaleIn(animationSpec = tween(320), initialScale = 0.975f)
                                ) togetherWith (
                                    fadeOut(animationSpec = tween(140)) +
                                        slideOutHorizontally(animationSpec = tween(220)) { -it / 8 }
                                    )
                        },
                        label = "screen",
                    ) { target ->
                        ScreenContent(target, model, stack)
                    }
                }
            }
        }

        // A 90dp offset clears the 82dp bar with an 8dp gap. Without the bar, the snackbar sits
        // 16dp above the navigation bar.
        SnackbarHost(
            hostState = snackHost,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(start = 16.dp, end = 16.dp, bottom = if (showBottomBar) 90.dp else 16.dp),
            snackbar = { data -> Snackbar(snackbarData = data) },
        )

        if (showBottomBar) {
            FlashBottomBar(
                screen = current,
                state = hazeState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                onSelect = { target ->
                    stack.clear()
                    stack.add(target)
                },
            )
        }

        // Overlays
        model.op?.let { OperationOverlay(it) }
    }

    // Both dialogs sit outside the `Box` and are independent, so both can be open at once if both
    // results are set. Each dismisses through its own view-model method, and both share `title`
    // and `content`.
    model.toolResult?.let { res ->
        TextResultDialog(res, onDismiss = { model.dismissToolResult() }, onShare = { model.share(res.title, res.content) })
    }
    model.apkPreview?.let { res ->
        TextResultDialog(res, onDismiss = { model.dismissApkPreview() }, onShare = { model.share(res.title, res.content) })
    }
}

/**
 * Draws a pill-shaped glass bar: a blur of the hazed background, a vertical tint, a moving
 * diagonal sheen, a top highlight line, and one equally weighted cell per entry in `tabs`.
 */
@Composable
private fun FlashBottomBar(
    screen: Screen,
    state: HazeState,
    modifier: Modifier = Modifier,
    onSelect: (Screen) -> Unit,
) {
    val shape = RoundedCornerShape(28.dp)
    val transition = rememberInfiniteTransition(label = "barSheen")
    // `sweep` runs linearly from -1 to 2 over 6.5s, then jumps back. Brush offsets are in pixels,
    // so the sheen band's start moves from -360px to 720px. At 0.5, for example, the band spans
    // from (180, 0) to (400, 180).
    val sweep by transition.animateFloat(
        initialValue = -1f,
        targetValue = 2f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 6500, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "barShift",
    )
    // Modifier order matters. The shadow comes before `clip` with `clip = false`, so it spreads
    // outside the rounded shape. Clipping before `hazeChild` and the backgrounds confines the blur
    // and tints to the 28dp corners, and the border is drawn last, on top.
    Box(
        modifier = modifier
            .height(66.dp)
            .shadow(
                elevation = 28.dp,
                shape = shape,
                clip = false,
                ambientColor = Palette.primary.copy(alpha = 0.34f),
                spotColor = Palette.violet.copy(alpha = 0.30f),
            )
            .clip(shape)
            .hazeChild(
                state = state,
                shape = shape,
                style = HazeStyle(Color.White.copy(alpha = 0.10f), 34.dp, 0.02f),
            )
            .background(Brush.verticalGradient(listOf(Palette.barTop, Palette.barBottom)))
            .border(1.dp, Palette.glassBorder, shape),
    ) {
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.White.copy(alpha = 0.14f),
                            Color.Transparent,
                        ),
                        start = Offset(x = sweep * 360f, y = 0f),
                        end = Offset(x = (sweep * 360f) + 220f, y = 180f),
                    )
                ),
        )
        // A 1dp line along the top edge that is brightest in the middle and fades to transparent
        // at both ends.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(1.dp)
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            Color.Transparent,
                            Color.White.copy(alpha = 0.65f),
                            Color.Transparent,
                        )
                    )
                ),
        )
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            tabs.forEach { t ->
                val sel = t.screen == screen
                // A damping ratio of 0.5 lets the selected icon overshoot past 1.08 before
                // settling. The animation state is tied to its position in the loop, which stays
                // stable because `tabs` never changes.
                val iconScale by animateFloatAsState(
                    targetValue = if (sel) 1.08f else 1f,
                    animationSpec = spring(dampingRatio = 0.5f, stiffness = 500f),
                    label = "tabScale",
                )
                // A dedicated interaction source with `indication = null` removes the ripple; the
                // only selection feedback is the pill and colour change.
                val interaction = remember { MutableInteractionSource() }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(20.dp))
                        .clickable(interactionSource = interaction, indication = null) { onSelect(t.screen) }
                        .padding(vertical = 6.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Icon on a gradient pill when selected
                    Box(
                        modifier = Modifier
                            .width(46.dp)
                            .height(28.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (sel) Brush.horizontalGradient(Grad.primary) else Brush.horizontalGradient(listOf(Color.Transparent, Color.Transparent))),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Scaling in `graphicsLayer` enlarges the drawn icon without changing its
                        // 19dp layout size, so neighbouring cells do not shift while the spring
                        // runs.
                        Icon(
                            t.icon, t.label,
                            Modifier.size(19.dp).graphicsLayer { scaleX = iconScale; scaleY = iconScale },
                            tint = if (sel) Color.White else Palette.muted,
                        )
                    }
                    // The label uses the same `muted` colour as an unselected icon, switching to
                    // `primary` and semi-bold when selected, so text and pill change together.
                    Text(
                        t.label,
                        color = if (sel) Palette.primary else Palette.muted,
                        fontSize = 9.5.sp,
                        fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}
