/*
 * Holds one home action's title, target AppScreen, and its enabled and locked flags.
 */
package com.DORVONO.player

data class MobileHomeAction(
    val title: String,
    val destination: AppScreen,
    val enabled: Boolean = true,
    val locked: Boolean = false
)
