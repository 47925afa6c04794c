/*
 * Suspending function object that hands the copied APK to ApkInspector with the application
 * context.
 */
package com.fentero.toolbox.ui

import android.app.Application
import com.fentero.toolbox.core.ApkInspector
import java.io.File
import kotlinx.coroutines.CoroutineScope

// Inspects the APK that was copied to the local file `dest`.
internal class FmOpenApkInspect(private val model: MainViewModel, private val dest: File) : suspend (CoroutineScope) -> Pair<ApkInspector.Details?, String?> {
    /**
     * The scope argument is unused, and the result pair is returned unchanged.
     */
    override suspend fun invoke(scope: CoroutineScope) = ApkInspector.inspect(model.getApplication<Application>(), dest)
}
