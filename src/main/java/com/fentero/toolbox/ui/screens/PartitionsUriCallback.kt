/*
 * Adapts handlePickedUri to a plain (Uri?) -> Unit callback by capturing the context, the target
 * partition and three shared state holders.
 */
package com.fentero.toolbox.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.fentero.toolbox.core.Partition

/** 文件选择结果交给分区页处理。 */
internal class PartitionsUriCallback(
    private val context: Context,
    private val partition: Partition?,
    private val pickedUri: MutableState<String?>,
    private val flashName: MutableState<String?>,
    private val backupName: MutableState<String?>,
) : (Uri?) -> Unit {
    /**
     * A null uri is forwarded unchanged, and writes to the MutableState holders are seen by
     * whoever else holds them.
     */
    override fun invoke(uri: Uri?) = handlePickedUri(context, partition, pickedUri, flashName, backupName, uri)
}

/**
 * Keeps a picked image for the flash confirmation: pickedUri holds the Uri as text (the typed-name
 * dialog shows while it is set), flashName the file's display name, and a pending backup prompt is
 * dropped. A cancelled pick (null uri) or a missing partition changes nothing.
 */
private fun handlePickedUri(
    context: Context,
    partition: Partition?,
    pickedUri: MutableState<String?>,
    flashName: MutableState<String?>,
    backupName: MutableState<String?>,
    uri: Uri?,
) {
    if (uri == null || partition == null) return
    flashName.value = pickedName(context, uri)
    backupName.value = null
    pickedUri.value = uri.toString()
}
