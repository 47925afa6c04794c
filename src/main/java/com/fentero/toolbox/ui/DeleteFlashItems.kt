/*
 * Deletes each item's file, ignoring failures; an empty list does nothing.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.FlashableRepo

/** 删除列表中各项对应的文件 */
internal fun deleteFlashItems(old: List<FlashableRepo.ImageItem>) {
    old.forEach { it.file.delete() }
}
