/*
 * Returns null for every item, whatever its value.
 */
package com.fentero.toolbox.ui.screens

/** 默认的 contentType：所有条目都返回 null。 */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
