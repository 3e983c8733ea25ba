package com.DORVONO.player

/**
 * Click handler that hands its captured item to onRemove.
 */
internal class MyListRemoveAction(
    private val onRemove: (com.DORVONO.player.MyListProgram) -> Unit,
    private val item: com.DORVONO.player.MyListProgram,
) : Function0<Unit> {

    override fun invoke() {
        onRemove(item)
    }
}
