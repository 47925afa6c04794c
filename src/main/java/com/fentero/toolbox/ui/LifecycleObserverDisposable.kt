/*
 * Returned from a DisposableEffect: when the effect leaves composition, it detaches the lifecycle
 * observer and stops the view model's ticker.
 */
package com.fentero.toolbox.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** 用于 DisposableEffect 的轻量 Disposable 包装 */
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val vm: MainViewModel
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is detached before stopTicker runs.
        lifecycleOwner.lifecycle.removeObserver(observer)
        vm.stopTicker()
    }
}
