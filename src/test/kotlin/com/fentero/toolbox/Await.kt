package com.fentero.toolbox

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.fentero.toolbox.ui.MainViewModel
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds (the view model's jobs finish on Dispatchers.Main). */
fun await(timeoutMs: Long = 60_000, what: String = "condition", done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** A MainViewModel on the Robolectric Application, started as App.kt starts it (root granted by the stand-in). */
fun startedViewModel(): MainViewModel {
    DeviceStandIn.setUp()
    val vm = MainViewModel(ApplicationProvider.getApplicationContext<Application>())
    vm.init()
    await(what = "init") { vm.root?.granted == true && vm.device != null && vm.op == null }
    return vm
}
