/*
 * Item lambda that ignores its argument and always returns null.
 */
package com.fentero.toolbox.ui.screens

private object NullItemLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
