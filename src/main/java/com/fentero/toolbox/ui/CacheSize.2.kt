/*
 * Measures the app's cache directory by handing it to the view model's directorySize.
 */
package com.fentero.toolbox.ui

import android.app.Application

private suspend fun cacheSize(model: MainViewModel): Long {
    return model.directorySize(model.getApplication<Application>().cacheDir)
}
