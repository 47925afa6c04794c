/*
 * A content-type function that returns null for every item it is given.
 */
package com.fentero.toolbox.ui.screens

internal object UnpackNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
