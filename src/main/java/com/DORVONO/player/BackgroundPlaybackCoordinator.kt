/*
 * Pauses every registered ExoPlayer while the app is backgrounded and keeps it paused: each player
 * gets a listener that pauses it again if playWhenReady turns true while the backgrounded flag is
 * set. foreground only clears the flag and resumes nothing. Every call must run on the main
 * thread, which is the only guard for the shared map and flag.
 */
package com.DORVONO.player

import android.os.Looper
import android.util.Log
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class BackgroundPlaybackCoordinator {
    private val players = LinkedHashMap<ExoPlayer, Player.Listener>()
    private var backgrounded = false

    fun register(player: ExoPlayer) {
        checkMainThread()
        // Duplicate registration is ignored, so a player never gets two listeners.
        if (players.containsKey(player)) return
        val listener = object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                if (backgrounded && playWhenReady) player.pause()
            }
        }
        players[player] = listener
        player.addListener(listener)
        // A player registered while backgrounded is paused at once.
        if (backgrounded) player.pause()
    }

    fun unregister(player: ExoPlayer) {
        checkMainThread()
        players.remove(player)?.let(player::removeListener)
    }

    fun background() {
        checkMainThread()
        backgrounded = true
        players.keys.toList().forEach { it.pause() }
        Log.i("DORVONO_LIFECYCLE", "background_paused count=${players.size}")
    }

    fun foreground() {
        checkMainThread()
        backgrounded = false
        Log.i("DORVONO_LIFECYCLE", "foreground manual_resume count=${players.size}")
    }

    fun clear() {
        checkMainThread()
        players.toMap().forEach { (player, listener) -> player.removeListener(listener) }
        players.clear()
    }

    private fun checkMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "Playback lifecycle must be managed on the main thread"
        }
    }
}
