/*
 * Result of a live failure: retry with attempt and delay, give up, or ignore.
 */
package com.DORVONO.player

internal sealed class LiveRecoveryDecision {
    data class Retry(val attempt: Int, val delayMillis: Long) : LiveRecoveryDecision()
    object Terminal : LiveRecoveryDecision()
    object Ignore : LiveRecoveryDecision()
}
