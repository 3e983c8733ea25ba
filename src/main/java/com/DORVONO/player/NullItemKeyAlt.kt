package com.DORVONO.player

/** Default content type: every item has none. */
val nullItemKeyAlt: (Any?) -> Nothing? = { null }
