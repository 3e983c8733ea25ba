/*
 * Click handler for a home tile that navigates to the action's destination screen.
 */
package com.DORVONO.player

internal class HomeActionClickAction(
    private val onNavigate: (AppScreen) -> Unit,
    private val action: MobileHomeAction,
) : () -> Unit {
    override fun invoke() = onNavigate(action.destination)
}
