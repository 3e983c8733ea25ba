/*
 * Tracks diagnostic metadata for each Player in a weak map and hands out numbered caller
 * descriptors tagged with the player's session and owning activity. It also formats before and
 * after playback samples into VIEWING_TRANSITION log lines. The map and id counters live on this
 * singleton object, so ids are unique across all players in the process.
 */
package com.DORVONO.player

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.Player
import java.util.WeakHashMap

internal object ViewingDiagnostics {
    /**
     * These are mutable fields for each player: session counts media item transitions, which
     * ViewingEventListener increments, and last holds the after-sample from the most recent write.
     */
    data class Meta(
        val id: Long,
        val owner: String,
        val role: String,
        var session: Long = 0,
        var screen: String = "unknown",
        var lifecycle: String = "unknown",
        var lastAction: Long = 0,
        var last: Sample? = null
    )

    /**
     * A snapshot of playback state, play-when-ready intent and volume; sample returns state -1,
     * wants false and volume -1 when reading the player throws.
     */
    data class Sample(val state: Int, val wants: Boolean, val volume: Float)

    /**
     * Weak keys let a released Player be collected without explicit removal; it is internal so the
     * listener can advance the session.
     */
    internal val players = WeakHashMap<Player, Meta>()
    private var nextPlayer = 0L
    private var nextAction = 0L
    private var nextCaller = 0L

    /**
     * Unwraps ContextWrapper chains up to eight levels to reach the Activity, and returns null for
     * a null context, a non-wrapper, a null base, a self-wrapping context or a deeper chain.
     */
    private fun activity(context: Context?): Activity? {
        var current = context
        repeat(8) {
            if (current is Activity) return current
            val wrapped = current as? ContextWrapper ?: return null
            current = wrapped.baseContext ?: return null
            if (current === wrapped) return null
        }
        return null
    }

    /**
     * Identifies the activity by its identity hash in hex, so two instances of the same activity
     * class differ; without an activity it returns "none".
     */
    private fun actor(context: Context?): String =
        activity(context)?.let { Integer.toHexString(System.identityHashCode(it)) } ?: "none"

    /**
     * Gives the current Lifecycle.State name, such as RESUMED, or "unknown" when no LifecycleOwner
     * activity is found.
     */
    private fun lifecycle(context: Context?): String =
        (activity(context) as? LifecycleOwner)?.lifecycle?.currentState?.name ?: "unknown"

    private fun sample(player: Player): Sample = runCatching {
        Sample(player.playbackState, player.playWhenReady, player.volume)
    }.getOrDefault(Sample(-1, false, -1f))

    fun register(player: Player, context: Context?, role: String) {
    }

    fun screen(player: Player, screen: String, context: Context?) {
    }

    fun lifecycle(context: Context?, event: String) {
    }

    /**
     * The pre-increment makes the first id 1, so callerId 0 in write means no caller; session is
     * -1 for a player not in the map.
     */
    fun caller(
        player: Player,
        scope: String,
        key: String? = null,
        context: Context? = null
    ): PlaybackTraceCaller = PlaybackTraceCaller(
        id = ++nextCaller,
        scope = scope,
        session = players[player]?.session ?: -1L,
        key = playbackTraceKey(key),
        actor = actor(context)
    )

    /**
     * Runs operation and returns its result unchanged, for example change(p, "pause") { p.pause()
     * } returns Unit after pausing.
     */
    fun <T> change(
        player: Player,
        reason: String,
        caller: PlaybackTraceCaller? = null,
        operation: () -> T
    ): T {
        return operation()
    }

    fun event(player: Player, reason: String, caller: PlaybackTraceCaller? = null, nativeReason: Int = -1) {
    }

    private fun write(
        player: Player,
        phase: String,
        reason: String,
        caller: PlaybackTraceCaller?,
        before: Sample,
        action: Long,
        nativeReason: Int = -1
    ) {
        // Any exception skips logging, and a player missing from the map returns from write, since
        // runCatching is inline.
        runCatching {
            val meta = players[player] ?: return
            val after = sample(player)
            val callerScope = caller?.scope ?: "listener"
            val callerActor = caller?.actor ?: "none"
            // linkedMapOf keeps insertion order, so the fields always appear in the log in this
            // order.
            val fields = linkedMapOf(
                "phase" to phase,
                "reason" to reason,
                "player" to meta.id,
                "session" to meta.session,
                "owner" to meta.owner,
                "role" to meta.role,
                "screen" to meta.screen,
                "lifecycle" to meta.lifecycle,
                "caller" to callerScope,
                "callerId" to (caller?.id ?: 0L),
                "callerSession" to (caller?.session ?: -1L),
                "callerKey" to caller?.key,
                "actor" to callerActor,
                "key" to player.currentMediaItem?.mediaId,
                "action" to action,
                "lastAction" to meta.lastAction,
                "state" to after.state,
                "wants" to after.wants,
                "volume" to after.volume,
                "beforeState" to before.state,
                "beforeWants" to before.wants,
                "beforeVolume" to before.volume,
                "nativeReason" to nativeReason,
                "suppression" to player.playbackSuppressionReason
            )
            // Stored after the fields are built, so the next write's lastAction and last describe
            // this transition.
            meta.last = after
            Log.i("DORVONO_TEST", "VIEWING_TRANSITION " + playbackTraceFields(fields))
        }
    }
}
