/*
 * Keeps a weakly held registry of media3 players and mutes and pauses them when the app leaves the
 * foreground, unless picture-in-picture is preserved. Registering a player attaches a listener
 * that blocks starts while in the background, restores the volume saved by silence when play
 * resumes in the foreground, and zeroes any volume raised while backgrounded. Starts are refused
 * until foreground has been called, because mayStart begins false. playbackRequested is recomputed
 * on each play-state change, item transition and unregister.
 */
package com.DORVONO.player

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import java.util.WeakHashMap

object ViewingPlayers {
    /**
     * Weak keys keep this registry from holding a strong reference to a player that was never
     * unregistered.
     */
    private val players = WeakHashMap<Player, Unit>()
    // Volume each player had before it was silenced, restored when it starts again.
    private val muted = WeakHashMap<Player, Float>()
    private val visibility = ViewingVisibility()
    @Volatile
    var playbackRequested: Boolean = false
        private set

    /**
     * True when any registered player wants to play and has at least one item; a player that
     * throws while being read counts as false.
     */
    private fun updateViewing() { playbackRequested = players.keys.any { runCatching { it.playWhenReady && it.mediaItemCount > 0 }.getOrDefault(false) } }

    fun foreground(context: Context? = null) { visibility.resume(); ViewingDiagnostics.lifecycle(context, "activity-resume") }

    fun <T : Player> register(player: T, context: Context? = null, role: String = "viewing"): T { ViewingDiagnostics.register(player, context, role); players[player] = Unit; player.addListener(object : Player.Listener {
        // A start while backgrounded is cancelled through silence before any saved volume is
        // restored, so the saved level stays for a later foreground start.
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) { updateViewing(); if (playWhenReady) { if (!visibility.mayStart) { silence(player, "background-start-blocked"); return }; muted.remove(player)?.let { ViewingDiagnostics.change(player, "registry-restore") { player.volume = it } } } }
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) { updateViewing() }
        // While in the background any non-zero volume is forced back to zero.
        override fun onVolumeChanged(volume: Float) { if (!visibility.mayStart && volume != 0f) ViewingDiagnostics.change(player, "registry-background-volume") { player.volume = 0f } }
    }); if (!visibility.mayStart) silence(player, "created-background", context); return player }

    /**
     * Only the first silence records the volume, so repeated calls never overwrite the saved level
     * with 0.
     */
    fun silence(player: Player, reason: String, context: Context? = null) { ViewingDiagnostics.change(player, reason, ViewingDiagnostics.caller(player, "registry", context = context)) { runCatching { if (!muted.containsKey(player)) muted[player] = player.volume; player.volume = 0f; player.playWhenReady = false } } }

    /** Forgets a player that is being released. */
    fun unregister(player: Player) { players.remove(player); muted.remove(player); updateViewing() }

    fun leave(reason: String, preservePip: Boolean, context: Context? = null) {
        // With preservePip true, mayStart is left unchanged and nothing is silenced, so only the
        // lifecycle is logged.
        ViewingDiagnostics.lifecycle(context, "activity-$reason"); val t=SystemClock.elapsedRealtime(); Log.i("DORVONO_TEST","VIEWING_LIFECYCLE reason=$reason pip=$preservePip uptime=$t"); if (!visibility.leave(preservePip)) return
        players.keys.toList().forEach { silence(it, reason, context) }; Log.i("DORVONO_TEST","VIEWING_SILENCE reason=$reason players=${players.size} volume=0 uptime=${SystemClock.elapsedRealtime()} elapsed=${SystemClock.elapsedRealtime()-t}")
    }

    /**
     * Silences every player even in picture-in-picture, but leaves mayStart unchanged, so later
     * starts are not blocked.
     */
    fun home(context: Context? = null) { val t=SystemClock.elapsedRealtime(); players.keys.toList().forEach { silence(it, "app-home", context) }; Log.i("DORVONO_TEST","VIEWING_SILENCE reason=app-home players=${players.size} volume=0 uptime=${SystemClock.elapsedRealtime()} elapsed=${SystemClock.elapsedRealtime()-t}") }
}
