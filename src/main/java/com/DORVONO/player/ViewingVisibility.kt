package com.DORVONO.player

/**
 * Starts false, so players registered before the first resume are silenced.
 */
internal class ViewingVisibility { var mayStart = false; private set
 fun resume() { mayStart = true }
 // Returns false when picture-in-picture keeps playback visible.
 fun leave(explicitPip: Boolean): Boolean { if (explicitPip) return false; mayStart = false; return true }
}
