/*
 * Suspending lambda returning the logical negation of its Boolean argument.
 */
package com.DORVONO.player

internal val negateBoolean: suspend (Boolean) -> Boolean = { value -> !value }
