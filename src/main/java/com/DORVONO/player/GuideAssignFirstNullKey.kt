/*
 * Key function that ignores its argument and always returns null.
 */
package com.DORVONO.player

private object GuideAssignFirstNullKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
