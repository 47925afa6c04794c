/*
 * Maps a list index to that item's content type via contentType.
 */
package com.fentero.toolbox.ui.screens

private class ContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
