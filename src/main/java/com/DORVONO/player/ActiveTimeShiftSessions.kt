/*
 * Keeps a synchronized, insertion-ordered set of active sessions.
 */
package com.DORVONO.player

internal class ActiveTimeShiftSessions<T : Any> {
    private val sessions = LinkedHashSet<T>()

    @Synchronized
    fun register(session: T) {
        sessions.add(session)
    }

    @Synchronized
    fun unregister(session: T) {
        sessions.remove(session)
    }

    @Synchronized
    fun snapshot(): List<T> = sessions.toList()

    /**
     * Iterates a copy, so stop callbacks may unregister sessions without disturbing the loop.
     */
    fun stopAll(stop: (T) -> Unit) {
        snapshot().forEach(stop)
    }
}
