/*
 * Acts as the dispose result of a Compose effect and runs when the effect leaves the composition.
 */
package com.fentero.toolbox.ui.screens

import android.view.Window

import androidx.compose.runtime.DisposableEffectResult

import com.fentero.toolbox.ui.MainViewModel

/** 离开 OTA 页面时，若 OTA 仍在运行则清除屏幕常亮标志。 */
internal class OtaWindowFlagReset(
    private val vm: MainViewModel,
    private val window: Window?,
) : DisposableEffectResult {
    /**
     * The keep-screen-on flag is cleared only while vm.otaRunning is true, and nothing happens
     * when window is null.
     */
    override fun dispose() { if (vm.otaRunning) window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
}
