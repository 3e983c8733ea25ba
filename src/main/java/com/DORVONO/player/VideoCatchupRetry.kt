/*
 * Waits a backoff that grows by 650 ms per attempt. It then bumps the retry token only if the
 * player still owns the expected item, the lifecycle is in the foreground and playWhenReady is
 * set.
 */
package com.DORVONO.player

import androidx.compose.runtime.MutableIntState
import androidx.lifecycle.Lifecycle
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun videoCatchupRetry(
    player: ExoPlayer,
    catchupRetryAttempts: MutableIntState,
    alive: Ref.BooleanRef,
    expectedKey: String,
    lifecycle: Lifecycle,
    retryToken: MutableIntState
) {
    val attempt = videoRetryAttempts(catchupRetryAttempts)
    // Attempt 3 waits 1950 ms, and an attempt count of 0 gives no wait at all.
    delay(650L * attempt)
    if (videoOwnsItem(alive, player, expectedKey) && videoForeground(lifecycle) && player.playWhenReady) {
        setVideoRetryToken(retryToken, videoRetryToken(retryToken) + 1)
    }
}
