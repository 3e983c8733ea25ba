/*
 * Hosts the Compose UI and coordinates back-key handling, immersive system bars,
 * picture-in-picture and store billing for the activity. Every back key event passes through
 * dispatchKeyEvent first. While a single-playback action is set, it takes every back press.
 * Otherwise, a global action set for long presses is timed against a 550 ms threshold, and short
 * presses go to the back dispatcher. Screens register these actions and PiP settings through the
 * public setters, and configurePip must report active video before enterDorvonoPip can succeed.
 * PiP mode is mirrored into Compose state, and billing is initialized, refreshed and shut down
 * according to the detected store platform.
 */
package com.DORVONO.player

import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Rational
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class MainActivity : ComponentActivity() {
    /**
     * Threshold in milliseconds for a long back press: a hold from eventTime 1000 to 1600 (600 ms)
     * counts as long, while 1000 to 1400 (400 ms) counts as short.
     */
    private val globalBackLongPressMs = 550L
    private var globalLongBackAction: (() -> Boolean)? = null
    private var singlePlaybackBackAction: (() -> Boolean)? = null
    /**
     * True from the DOWN that fired the single-playback action until the matching UP, so key
     * repeats do nothing and the UP is still consumed if the action was cleared in between.
     */
    private var singlePlaybackBackPressActive = false
    private var singlePlaybackDispatcherCallback: OnBackPressedCallback? = null
    /**
     * Zero means no global back press is in progress; otherwise it holds the eventTime of that
     * press's first DOWN.
     */
    private var globalBackDownAt = 0L
    /**
     * Holds the global action's return value for the current press; false lets the action be tried
     * again on later repeats or at UP.
     */
    private var globalBackLongHandled = false
    private var autoPipEnabled = false
    private var videoActive = false
    private var currentPipTitle = "DORVONO"

    private var isInDorvonoPipState by mutableStateOf(false)
    /**
     * Kept separately from the window state so that onWindowFocusChanged can reapply the request.
     */
    private var playerImmersiveRequested = false

    private fun setInDorvonoPip(value: Boolean) {
        isInDorvonoPipState = value
    }

    fun isInDorvonoPip(): Boolean = isInDorvonoPipState

    /**
     * One dispatcher callback is created lazily, tied to this activity's lifecycle, and then only
     * enabled or disabled. This means back events arriving through the dispatcher reach the same
     * action as key events do.
     */
    fun setSinglePlaybackBackAction(action: (() -> Boolean)?) {
        singlePlaybackBackAction = action
        if (action != null) {
            val callback = singlePlaybackDispatcherCallback ?: object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    Log.i("DORVONO", "VOD_BACK_DISPATCH source=dispatcher active=${singlePlaybackBackAction != null}")
                    singlePlaybackBackAction?.invoke()
                }
            }.also { newCallback ->
                onBackPressedDispatcher.addCallback(this, newCallback)
                singlePlaybackDispatcherCallback = newCallback
            }
            callback.isEnabled = true
        } else {
            singlePlaybackDispatcherCallback?.isEnabled = false
        }
    }

    fun setGlobalLongBackAction(action: (() -> Boolean)?) {
        globalLongBackAction = action
        // The handled flag is reset only when no press is underway, so a press that is in progress
        // still consumes its UP.
        if (action == null && globalBackDownAt == 0L) globalBackLongHandled = false
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            val singleAction = singlePlaybackBackAction
            // Checking the active flag as well keeps the UP consumed even when the action cleared
            // itself while running.
            if (singleAction != null || singlePlaybackBackPressActive) {
                when (event.action) {
                    KeyEvent.ACTION_DOWN -> {
                        // Only the first DOWN of a press fires the action; repeats return true
                        // without acting.
                        if (event.repeatCount == 0 && !singlePlaybackBackPressActive && singleAction != null) {
                            singlePlaybackBackPressActive = true
                            singleAction.invoke()
                        }
                        return true
                    }
                    KeyEvent.ACTION_UP -> {
                        singlePlaybackBackPressActive = false
                        return true
                    }
                    else -> return true
                }
            }
        }

        // Long-press back runs the global action; a short press falls through to the dispatcher.
        val action = globalLongBackAction
        // Handling continues while a press is in progress even if the action was cleared
        // mid-press, so the UP never leaks to super.
        val shouldHandle = action != null || globalBackDownAt != 0L || globalBackLongHandled

        if (event.keyCode == KeyEvent.KEYCODE_BACK && shouldHandle) {
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    if (event.repeatCount == 0 && globalBackDownAt == 0L) {
                        globalBackDownAt = event.eventTime
                        globalBackLongHandled = false
                    }

                    // For example, a DOWN at 1000 followed by a repeat at 1600 gives heldFor 600,
                    // which meets the 550 threshold.
                    val heldFor = if (globalBackDownAt > 0L) event.eventTime - globalBackDownAt else 0L
                    // The action fires on the first repeat, on the system long-press flag, or once
                    // the hold reaches the threshold, and at most once successfully per press.
                    if (action != null && !globalBackLongHandled && (event.repeatCount > 0 || event.isLongPress || heldFor >= globalBackLongPressMs)) {
                        globalBackLongHandled = action.invoke()
                    }
                    return true
                }

                KeyEvent.ACTION_UP -> {
                    val heldFor = if (globalBackDownAt > 0L) event.eventTime - globalBackDownAt else 0L
                    val wasHandled = globalBackLongHandled
                    // A press that was already handled counts as long. An unhandled UP at 1700
                    // after a DOWN at 1000 is also long (700 ms) and invokes the action here. An
                    // UP at 1300 is short.
                    val wasLongPress = wasHandled || heldFor >= globalBackLongPressMs

                    // The state is reset before the action or dispatcher runs, so any nested call
                    // to setGlobalLongBackAction sees an idle press.
                    globalBackDownAt = 0L
                    globalBackLongHandled = false

                    if (wasLongPress) {
                        if (!wasHandled && action != null) action.invoke()
                    } else if (action != null) {
                        // A short press is forwarded only while an action is set; if the action
                        // was cleared mid-press, the press is just consumed.
                        onBackPressedDispatcher.onBackPressed()
                    }
                    return true
                }

                else -> return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Billing setup depends on where the app was installed from; sideloaded and other installs
        // get no billing.
        when (detectDvStorePlatform(applicationContext)) {
            DvStorePlatform.GOOGLE_PLAY -> GoogleBilling.initialize(applicationContext)
            DvStorePlatform.AMAZON_APPSTORE -> AmazonBilling.initialize(applicationContext)
            DvStorePlatform.SIDELOAD_OR_OTHER -> Unit
        }
        setContent { DvstreamHome() }
    }

    override fun onResume() {
        ViewingPlayers.foreground(this)
        super.onResume()
        when (detectDvStorePlatform(applicationContext)) {
            DvStorePlatform.GOOGLE_PLAY -> GoogleBilling.refresh()
            DvStorePlatform.AMAZON_APPSTORE -> AmazonBilling.refresh()
            DvStorePlatform.SIDELOAD_OR_OTHER -> Unit
        }
    }
    override fun onUserLeaveHint() {
        // PiP is preserved when the activity is already in PiP, or when auto-enter is armed for
        // active video and leaving may mean entering PiP.
        ViewingPlayers.leave(
            reason = "user-leave",
            preservePip = isInPictureInPictureMode || (autoPipEnabled && videoActive),
            context = this
        )
        super.onUserLeaveHint()
    }
    override fun onPause() {
        // Uses the same PiP check as onUserLeaveHint, because a pause also happens when the
        // activity moves into PiP.
        ViewingPlayers.leave(
            reason = "pause",
            preservePip = isInPictureInPictureMode || (autoPipEnabled && videoActive),
            context = this
        )
        super.onPause()
    }

    private fun isTelevision(): Boolean {
        // The mask keeps only the device-type bits of uiMode and drops the night-mode bits.
        val uiMode = resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        return uiMode == Configuration.UI_MODE_TYPE_TELEVISION
    }

    fun setDorvonoPlayerImmersive(enabled: Boolean) {
        // On a TV the request is ignored and not even recorded.
        if (isTelevision()) return
        playerImmersiveRequested = enabled
        applyDorvonoPlayerImmersive()
    }

    private fun applyDorvonoPlayerImmersive() {
        if (isTelevision()) return

        val controller = WindowCompat.getInsetsController(window, window.decorView)

        if (playerImmersiveRequested) {
            // Both the compat controller and the legacy visibility flags are set, so bars stay
            // hidden and content draws edge to edge; a swipe shows the bars only briefly.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

            controller.hide(WindowInsetsCompat.Type.systemBars())

            window.decorView.systemUiVisibility =
                (android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                    or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
            WindowCompat.setDecorFitsSystemWindows(window, true)
            window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The request is reapplied whenever focus returns, since focus changes can bring the bars
        // back.
        if (hasFocus && playerImmersiveRequested) applyDorvonoPlayerImmersive()
    }

    fun supportsSystemPip(): Boolean {
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return false
        // TVs are treated as PiP-capable only from API 34 onward.
        if (isTelevision() && Build.VERSION.SDK_INT < 34) return false
        return true
    }

    fun configurePip(videoIsActive: Boolean, title: String, autoEnter: Boolean) {
        videoActive = videoIsActive
        currentPipTitle = title.ifBlank { "DORVONO" }
        // Auto-enter is never armed on a TV, even when the TV supports PiP.
        autoPipEnabled = autoEnter && supportsSystemPip() && !isTelevision()
        // The fields above are updated even without PiP support, so videoActive and the title stay
        // current.
        if (!supportsSystemPip()) return

        val pipBuilder = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Auto-enter exists only from API S onward, and needs both active video and armed
            // auto-enter.
            pipBuilder.setAutoEnterEnabled(videoIsActive && autoPipEnabled)
            pipBuilder.setSeamlessResizeEnabled(true)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pipBuilder.setTitle(currentPipTitle)
        }

        setPictureInPictureParams(pipBuilder.build())
    }

    fun enterDorvonoPip(title: String = currentPipTitle): Boolean {
        // Fails unless configurePip last reported active video.
        if (!supportsSystemPip() || !videoActive) return false
        currentPipTitle = title.ifBlank { "DORVONO" }

        val pipBuilder = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pipBuilder.setSeamlessResizeEnabled(true)
            pipBuilder.setAutoEnterEnabled(false)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pipBuilder.setTitle(currentPipTitle)
        }

        // Returns whatever the system reports for the entry attempt.
        return enterPictureInPictureMode(pipBuilder.build())
    }

    override fun onDestroy() {
        // Only Google Play billing is shut down here.
        if (detectDvStorePlatform(applicationContext) == DvStorePlatform.GOOGLE_PLAY) {
            GoogleBilling.shutdown()
        }
        super.onDestroy()
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // This is Compose state, so composables reading isInDorvonoPip() recompose on PiP changes.
        setInDorvonoPip(isInPictureInPictureMode)
    }
}
