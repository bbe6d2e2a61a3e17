/*
 * Function object that ignores its argument and always returns null.
 */
package com.draletra.ui.clients

object ClientsItemKeyNull : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
