/*
 * Turns raw key events for a guide category button into right, click and long-click callbacks.
 * Right acts once per physical press, while OK down starts a timed coroutine and OK up decides
 * between click and long click. The shared okDown, longHandled and pressToken states carry one
 * press from its down event, through the timer, to its up event. okPress must accept the release
 * before any of that state is cleared.
 */
package com.DORVONO.player

import android.view.KeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Key handling for a guide category button: right key, OK click and OK long press. */
internal class GuideCategoryLongPressKeyBehavior(
    private val okPress: GuideOkPress,
    private val scope: CoroutineScope,
    private val acceptNativeLongPressRepeat: Boolean,
    private val fireLongWhileHeld: Boolean,
    private val currentRight: State<() -> Unit>,
    private val okDown: MutableState<Boolean>,
    private val longHandled: MutableState<Boolean>,
    private val pressToken: MutableState<Long>,
    private val longPressMillis: Long,
    private val currentLongClick: State<() -> Unit>,
    private val currentClick: State<() -> Unit>,
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(event: androidx.compose.ui.input.key.KeyEvent): Boolean {
        val nativeCode = event.key.nativeKeyCode
        return when (nativeCode) {
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Only the first down of a press calls the right action. Auto-repeat downs, with a
                // repeatCount above zero, are consumed without calling it again.
                if (event.type == androidx.compose.ui.input.key.KeyEventType.KeyDown &&
                    event.nativeKeyEvent.repeatCount == 0
                ) {
                    currentRight.value()
                }
                // Down and up are both reported as consumed. Any other event type for this key is
                // passed on.
                event.type == androidx.compose.ui.input.key.KeyEventType.KeyDown ||
                    event.type == androidx.compose.ui.input.key.KeyEventType.KeyUp
            }

            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER -> when (event.type) {
                androidx.compose.ui.input.key.KeyEventType.KeyDown -> {
                    val repeatCount = event.nativeKeyEvent.repeatCount
                    // Only the first down of a press starts tracking, because later repeat downs
                    // find okDown already set.
                    if (!okDown.value) {
                        okDown.value = true
                        okPress.down(event.nativeKeyEvent.downTime)
                        longHandled.value = false
                        // A fresh token for each press lets the timer tell whether its own press
                        // is still the current one. For example, if OK is released and pressed
                        // again within longPressMillis, the token is replaced and the old timer
                        // does nothing.
                        val token = System.nanoTime()
                        pressToken.value = token
                        scope.launch {
                            kotlinx.coroutines.delay(longPressMillis)
                            // All three checks must hold. Once longHandled is set, the up event
                            // treats the press as long.
                            if (okDown.value && pressToken.value == token && !longHandled.value) {
                                longHandled.value = true
                                // When fireLongWhileHeld is false, the long action is left for the
                                // release to run.
                                if (fireLongWhileHeld) {
                                    currentLongClick.value()
                                }
                            }
                        }
                    } else if (acceptNativeLongPressRepeat &&
                        repeatCount > 0 &&
                        !longHandled.value
                    ) {
                        longHandled.value = true
                        if (fireLongWhileHeld) {
                            currentLongClick.value()
                        }
                    }
                    true
                }

                androidx.compose.ui.input.key.KeyEventType.KeyUp -> {
                    // A release that okPress rejects is still consumed but leaves the press state
                    // untouched.
                    if (!okPress.release(event.nativeKeyEvent.downTime)) return true
                    // This is read before the reset below, because the reset clears it.
                    val wasLong = longHandled.value
                    okDown.value = false
                    pressToken.value = 0L
                    longHandled.value = false
                    // A short press runs the click. A long press runs the long action here only
                    // when it was not already run while held.
                    if (!wasLong) {
                        currentClick.value()
                    } else if (!fireLongWhileHeld) {
                        currentLongClick.value()
                    }
                    true
                }

                else -> false
            }

            else -> false
        }
    }
}
