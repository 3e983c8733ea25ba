/*
 * Adapts a per-action key function to a lookup by index over the given actions.
 */
package com.DORVONO.player

internal class HomeItemKeyFunction(
    private val key: (MobileHomeAction) -> Any,
    private val items: List<MobileHomeAction>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
