package com.fentero.toolbox.ui

import android.net.Uri

/** Size of the picked document as reported by [querySize]. */
internal suspend fun MainViewModel.declaredOtaSize(uri: Uri): Long = querySize(uri)
