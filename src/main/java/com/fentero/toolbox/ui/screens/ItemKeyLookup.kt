/*
 * Maps a list index to that item's key by applying key.
 */
package com.fentero.toolbox.ui.screens

private class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
