/*
 * Defines the app's shared colour and brush palette and a set of Compose building blocks for a TV
 * or touch UI: a decorative streak backdrop, two buttons, a plain text field, two edit-gated
 * fields and a buffering overlay. The buttons and the two edit-gated fields branch on
 * rememberDvDeviceProfile().isTouchFirst. Touch-first devices get clickable Boxes; other devices
 * get TV Material Buttons or D-pad key handling. Both edit-gated fields follow one pattern: an
 * editing flag drives readOnly, the styling and a LaunchedEffect. That effect refocuses the field,
 * asks for the IME twice, then polls the root window insets every 40 ms until the IME has been
 * seen and then gone. The search field owns its flag, while the provider field receives it and
 * reports requests through callbacks its caller must act on.
 */
package com.DORVONO.player

import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

/**
 * Palette values are ARGB hex; the entries whose alpha byte is below FF (DvPanel, DvPanel2 and the
 * card gradient stops) are translucent, so whatever lies beneath shows through.
 */
val DvBackground = Color(0xFF030914)
val DvPanel = Color(0xEE102238)
val DvPanel2 = Color(0xF0142942)
val DvMuted = Color(0xFFBAC8D8)
val DvAccent = Color(0xFF19B9FF)
val DvAccentBright = Color(0xFF63E4FF)
val DvFocusFill = Color(0xFF0E4778)
val DvBorder = Color(0xFF2A4E6D)
/**
 * The brushes are built once at top level and shared by every composable that uses them, so they
 * are not rebuilt on recomposition.
 */
val DvScreenGradient = Brush.verticalGradient(
    listOf(Color(0xFF020916), Color(0xFF071B32), Color(0xFF020A14))
)
val DvFocusGradient = Brush.horizontalGradient(
    listOf(Color(0xFF0B4F88), Color(0xFF0C6FB0), Color(0xFF123C66))
)
val DvCardGradient = Brush.horizontalGradient(
    listOf(Color(0xF0142B45), Color(0xED10233A))
)

/**
 * Full-screen backdrop of diagonal blue streaks along the screen edges.
 */
@Composable
fun DORVONOBlueStreaks(modifier: Modifier = Modifier) {
    // Every point below is a fraction of w and h, so the streaks scale with the canvas. Fractions
    // outside 0..1, such as -0.08 or 1.05, push a streak's end off the canvas, which hides its
    // rounded cap.
    Canvas(modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height

        // Each streak is a wide faint glow, a thinner middle line and a fine bright core.
        fun drawStreak(
            outer: Color,
            middle: Color,
            inner: Color,
            start: Offset,
            end: Offset,
            alphaScale: Float = 1f
        ) {
            // The strokes go from widest to narrowest so each narrower line paints over the wider
            // one. Each colour keeps its own alpha multiplied by alphaScale; for example, the
            // outer alpha of 0.055 times 0.72 gives about 0.040.
            drawLine(
                color = outer.copy(alpha = outer.alpha * alphaScale),
                start = start,
                end = end,
                strokeWidth = 24f,
                cap = StrokeCap.Round
            )
            drawLine(
                color = middle.copy(alpha = middle.alpha * alphaScale),
                start = start,
                end = end,
                strokeWidth = 5f,
                cap = StrokeCap.Round
            )
            drawLine(
                color = inner.copy(alpha = inner.alpha * alphaScale),
                start = start,
                end = end,
                strokeWidth = 1.8f,
                cap = StrokeCap.Round
            )
        }

        // Base alphas rise from the wide glow to the fine core, so the centre of each streak reads
        // brightest.
        val outer = Color(0xFF0C86FF).copy(alpha = 0.055f)
        val middle = Color(0xFF159CFF).copy(alpha = 0.13f)
        val inner = Color(0xFF52D8FF).copy(alpha = 0.22f)

        // Two streaks hug the top edge and two hug the bottom, each with its own alphaScale. The
        // first runs from just left of the canvas at 16% height to 70% width, slightly above the
        // top edge.
        drawStreak(outer, middle, inner,
            Offset(w * -0.08f, h * 0.16f), Offset(w * 0.70f, h * -0.035f), 0.72f)
        drawStreak(outer, middle, inner,
            Offset(w * 0.58f, h * 0.03f), Offset(w * 1.05f, h * 0.22f), 0.70f)
        drawStreak(outer, middle, inner,
            Offset(w * -0.04f, h * 0.82f), Offset(w * 0.54f, h * 1.02f), 0.62f)
        drawStreak(outer, middle, inner,
            Offset(w * 0.67f, h * 1.03f), Offset(w * 1.04f, h * 0.64f), 0.56f)
    }
}

/**
 * Both branches fix the width at 310 dp. On touch-first devices, padding before the background
 * leaves an outer margin, and padding after clickable keeps the inner space inside the tappable
 * area. When enabled is false the clickable ignores taps, and the panel and text switch to their
 * muted colours.
 */
@Composable
fun DORVONOButton(
    title: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit = {}
) {
    val profile = rememberDvDeviceProfile()
    if (profile.isTouchFirst) {
        Box(
            modifier = modifier
                .width(310.dp)
                .padding(vertical = 5.dp)
                .background(if (enabled) DvPanel2 else DvPanel, RoundedCornerShape(10.dp))
                .clickable(enabled = enabled, onClick = onClick)
                .padding(horizontal = 18.dp, vertical = 13.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(title, color = if (enabled) Color.White else DvMuted, fontSize = 19.sp)
        }
    } else {
        // The non-touch branch leaves focus, press and disabled styling to the TV Material Button.
        Button(
            onClick = onClick,
            enabled = enabled,
            modifier = modifier
                .width(310.dp)
                .padding(vertical = 5.dp)
        ) {
            Text(title, fontSize = 19.sp)
        }
    }
}

/**
 * Unlike DORVONOButton, this one has no fixed width, so it sizes itself to the title plus padding.
 */
@Composable
fun DORVONOCompactButton(
    title: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit = {}
) {
    val profile = rememberDvDeviceProfile()
    // Same touch-first split as DORVONOButton, with smaller padding and text.
    if (profile.isTouchFirst) {
        Box(
            modifier = modifier
                .padding(3.dp)
                .background(if (enabled) DvPanel2 else DvPanel, RoundedCornerShape(10.dp))
                .clickable(enabled = enabled, onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(title, color = if (enabled) Color.White else DvMuted, fontSize = 15.sp)
        }
    } else {
        Button(
            onClick = onClick,
            enabled = enabled,
            modifier = modifier.padding(3.dp)
        ) {
            Text(title, fontSize = 15.sp)
        }
    }
}

/**
 * This field is fully stateless: it shows only the value passed in, so the caller must store what
 * onValueChange delivers or typed text will not appear. It has no edit gating, key handling or
 * device split. The password option masks only what is displayed; value itself stays plain text.
 */
@Composable
fun DORVONOTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    password: Boolean = false,
    widthDp: Int = 520
) {
    Column(modifier.padding(vertical = 5.dp)) {
        Text(label, color = DvMuted, fontSize = 14.sp)
        Spacer(Modifier.height(4.dp))
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(Color.White),
            textStyle = TextStyle(color = Color.White, fontSize = 19.sp),
            modifier = Modifier
                .width(widthDp.dp)
                .background(DvPanel2, RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 9.dp)
        )
    }
}

/**
 * VOD / series search field with a browse phase and an edit phase.
 *
 * - Browsing: the field is read-only. A tap (touch devices) or OK/Enter
 *   (D-pad) enters edit mode.
 * - Editing: the field is editable and the system IME is requested. The edit
 *   mode ends on IME "Done", on BACK, or once the IME has been visible and
 *   then stays hidden.
 */
@Composable
fun DORVONOVodSearchField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    widthDp: Int = 620
) {
    val profile = rememberDvDeviceProfile()
    val touchPortable = profile.isTouchFirst

    // isEditing is remembered, so it survives recomposition, but it resets to false whenever the
    // field leaves composition.
    var isEditing by remember { mutableStateOf(false) }
    var isFocused by remember { mutableStateOf(false) }
    val fieldFocusRequester = remember { FocusRequester() }
    val controller = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val view = LocalView.current
    // The lookup is keyed on view, so a different host view gets its own InputMethodManager.
    val imm = remember(view) {
        view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    // Opens the system IME when editing starts and ends editing once the IME
    // has been shown and then closed again.
    LaunchedEffect(isEditing) {
        // The effect relaunches whenever isEditing changes, and relaunching cancels the running
        // coroutine at its next delay. That cancellation is what stops an old watch loop.
        if (isEditing) {
            // Focus is cleared and then requested again so that the field regains focus after the
            // recomposition that made it editable. The short delays give that frame time to apply
            // before focus returns and the IME is asked for.
            delay(24)
            focusManager.clearFocus(force = true)
            delay(24)
            // requestFocus throws if the requester is not attached to a laid-out node, so
            // runCatching keeps that from crashing the effect.
            runCatching { fieldFocusRequester.requestFocus() }
            delay(64)
            // Restarting input makes the IME connection re-read the now-editable field before the
            // keyboard is requested.
            runCatching { imm.restartInput(view) }
            // Show the IME, then retry once after a short delay.
            controller?.show()
            runCatching { imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT) }
            Log.i("DORVONO_TEST", "VOD_SEARCH_IME action=open label=${label.replace(" ", "_")}")
            delay(180)
            controller?.show()
            runCatching { imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT) }
            // The clock starts after both show requests. uptimeMillis is monotonic, so changes to
            // the wall clock cannot shorten or stretch the thresholds below.
            val openedAt = SystemClock.uptimeMillis()
            var visibleSinceMs: Long? = null
            var gonePendingSinceMs: Long? = null
            var imeOpened = false
            // The loop re-reads the state on every pass, so Done or BACK ending the edit also
            // stops it, in addition to the effect being cancelled.
            while (isEditing) {
                val now = SystemClock.uptimeMillis()
                // If the view has no root insets, for example while detached, the result is null
                // and is treated as hidden.
                val imeVisible = ViewCompat.getRootWindowInsets(view)
                    ?.isVisible(WindowInsetsCompat.Type.ime()) == true
                if (imeVisible) {
                    gonePendingSinceMs = null
                    // visibleSinceMs marks the first visible sample of the current run and resets
                    // whenever a hidden sample arrives, so the 200 ms must be unbroken.
                    val seenAt = visibleSinceMs ?: now.also { visibleSinceMs = it }
                    // Worked example: with openedAt = 0 and the IME first seen at 120, the sample
                    // at 320 has 200 ms of visibility but only 320 ms since opening. The flag
                    // therefore arms at the first sample at or after 500, roughly 520.
                    if (!imeOpened && now - openedAt >= 500L && now - seenAt >= 200L) {
                        imeOpened = true
                    }
                } else {
                    // Until the flag is armed, hidden samples do nothing, so an IME that is slow
                    // to appear cannot end the edit early.
                    visibleSinceMs = null
                    if (imeOpened) {
                        // A single visible sample clears gonePendingSinceMs, so the IME must stay
                        // hidden for 160 ms straight. If it is first seen hidden at 2000, editing
                        // ends at the first sample at or after 2160, about four polls later.
                        val closePendingAt = gonePendingSinceMs ?: now.also { gonePendingSinceMs = it }
                        if (now - closePendingAt >= 160L) {
                            // Clearing the flag here relaunches the effect into its else branch,
                            // which hides the keyboard controller; the break ends this loop at
                            // once.
                            isEditing = false
                            Log.i("DORVONO_TEST", "VOD_SEARCH_IME action=closed label=${label.replace(" ", "_")}")
                            break
                        }
                    }
                }
                // Each pass waits 40 ms, which sets how finely the thresholds above are measured.
                delay(40L)
            }
        } else {
            // This branch also runs on first composition, so a freshly shown field asks for the
            // keyboard to be hidden.
            controller?.hide()
        }
    }

    val horizontalPadding = 12.dp
    val verticalPadding = 9.dp
    // True only while the field is neither focused nor editing; it selects the thin DvBorder
    // outline and the card gradient instead of the accent outline and the focus gradient.
    val showForcedFocus = !isFocused && !isEditing
    Column(modifier = modifier.padding(vertical = 5.dp)) {
        Text(
            text = if (isEditing) "$label  •  EDITING" else label,
            color = if (isFocused || isEditing) DvAccentBright else DvMuted,
            fontSize = 14.sp
        )
        Spacer(Modifier.height(4.dp))
        // The Box click is enabled only on touch-first devices and only while browsing; D-pad
        // devices enter edit mode through the key handler on the text field instead.
        Box(
            Modifier
                .width(widthDp.dp)
                .border(
                    width = if (showForcedFocus) 1.dp else 2.dp,
                    color = if (showForcedFocus) DvBorder else DvAccent,
                    shape = RoundedCornerShape(10.dp)
                )
                .background(
                    brush = when {
                        showForcedFocus -> DvCardGradient
                        else -> DvFocusGradient
                    },
                    shape = RoundedCornerShape(10.dp)
                )
                .clickable(enabled = touchPortable && !isEditing) { isEditing = true }
                .padding(horizontal = horizontalPadding, vertical = verticalPadding),
            contentAlignment = Alignment.TopStart
        ) {
            val textStyle = TextStyle(color = Color.White, fontSize = 19.sp)
            val kbOptions = KeyboardOptions(imeAction = ImeAction.Done)
            // Done only clears the flag; the effect's else branch then hides the keyboard.
            val kbActions = KeyboardActions(onDone = { isEditing = false })
            // Being read-only while browsing lets the field hold focus and take D-pad navigation
            // without starting text input.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                readOnly = !isEditing,
                keyboardOptions = kbOptions,
                keyboardActions = kbActions,
                textStyle = textStyle,
                cursorBrush = SolidColor(Color.White),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(fieldFocusRequester)
                    .onFocusChanged { focusState ->
                        isFocused = focusState.isFocused
                    }
                    .onPreviewKeyEvent { key ->
                        if (key.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // Preview handlers run before BasicTextField sees the key. Only KeyDown is
                        // handled, and repeatCount 0 ignores the auto-repeat from holding OK, so a
                        // held key opens edit mode once.
                        val keyCode = key.key.nativeKeyCode
                        when {
                            (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER ||
                                keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) &&
                                !isEditing && key.nativeKeyEvent.repeatCount == 0 -> {
                                // Returning true consumes the key, so the text field never also
                                // acts on the same Enter press.
                                isEditing = true
                                true
                            }
                            // BACK is consumed only while editing; when browsing it falls to the
                            // else branch and returns false, so it continues on to outer handlers.
                            isEditing && keyCode == KeyEvent.KEYCODE_BACK -> {
                                isEditing = false
                                true
                            }
                            else -> false
                        }
                    },
                decorationBox = { inner ->
                    if (value.isBlank() && !isEditing) {
                        // The hint disappears as soon as editing starts, even on an empty value,
                        // so only the cursor shows; inner() is always called so the text and
                        // cursor still render.
                        Text(
                            if (touchPortable) "Tap to search" else "Press OK to search",
                            color = Color(0xFF7F8A99),
                            fontSize = 18.sp
                        )
                    }
                    inner()
                }
            )
        }
    }
}

/**
 * The caller owns isEditing: onRequestEdit and onFinishEdit only report events, and the field
 * changes its look and IME behaviour only after the caller flips the flag. browseFocusRequester is
 * attached to the inner text field, so the caller can also move focus onto it.
 */
@Composable
fun DORVONOProviderTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    isEditing: Boolean,
    browseFocusRequester: FocusRequester,
    onRequestEdit: () -> Unit,
    onMoveUpFromEdit: () -> Unit,
    onMoveDownFromEdit: () -> Unit,
    onFinishEdit: () -> Unit,
    modifier: Modifier = Modifier,
    password: Boolean = false,
    widthDp: Int = 560,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    val profile = rememberDvDeviceProfile()
    val touchPortable = profile.isTouchFirst
    var isFocused by remember { mutableStateOf(false) }
    val controller = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val view = LocalView.current
    val imm = remember(view) {
        view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    // Opens the system IME when editing starts and finishes editing once the
    // IME has been shown and then closed again.
    LaunchedEffect(isEditing) {
        // This follows the same open sequence as the search field, but it refocuses through the
        // caller's browseFocusRequester, which points at this field's BasicTextField.
        if (isEditing) {
            delay(24)
            focusManager.clearFocus(force = true)
            delay(24)
            runCatching { browseFocusRequester.requestFocus() }
            delay(64)
            runCatching { imm.restartInput(view) }
            controller?.show()
            runCatching { imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT) }
            Log.i("DORVONO_TEST", "PROVIDER_IME_REQUEST label=${label.replace(" ", "_")} stage=primary")
            delay(180)
            controller?.show()
            runCatching { imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT) }
            Log.i("DORVONO_TEST", "PROVIDER_IME_REQUEST label=${label.replace(" ", "_")} stage=retry")
            val openedAt = SystemClock.uptimeMillis()
            var visibleSinceMs: Long? = null
            var gonePendingSinceMs: Long? = null
            var imeOpened = false
            // isEditing here is the parameter captured at launch and cannot change inside the
            // loop, so the loop runs until break or until the caller changes isEditing and the
            // effect is cancelled.
            while (true) {
                val now = SystemClock.uptimeMillis()
                val imeVisible = ViewCompat.getRootWindowInsets(view)
                    ?.isVisible(WindowInsetsCompat.Type.ime()) == true
                if (imeVisible) {
                    gonePendingSinceMs = null
                    val seenAt = visibleSinceMs ?: now.also { visibleSinceMs = it }
                    // The arm rule is the same as in DORVONOVodSearchField: at least 500 ms after
                    // the requests, plus 200 ms of steady visibility.
                    if (!imeOpened && now - openedAt >= 500L && now - seenAt >= 200L) {
                        imeOpened = true
                        Log.i("DORVONO_TEST", "PROVIDER_IME_VISIBLE label=${label.replace(" ", "_")} action=close_watch_armed")
                    }
                } else {
                    visibleSinceMs = null
                    if (imeOpened) {
                        val closePendingAt = gonePendingSinceMs ?: now.also { gonePendingSinceMs = it }
                        if (now - closePendingAt >= 160L) {
                            Log.i("DORVONO_TEST", "PROVIDER_IME_CLOSED label=${label.replace(" ", "_")} action=finish_edit")
                            // onFinishEdit is called once and the watch stops. If the caller never
                            // clears isEditing, the field stays in edit styling with no loop
                            // running.
                            onFinishEdit()
                            break
                        }
                    }
                }
                delay(40L)
            }
        } else {
            controller?.hide()
        }
    }

    // Touch-first devices get a taller 48 dp field; other devices use 36 dp.
    val height = if (touchPortable) 48.dp else 36.dp
    val borderWidth = if (isFocused || isEditing) 2.dp else 1.dp
    Column(modifier = modifier.padding(vertical = 1.dp)) {
        Text(
            text = if (isEditing) "$label  •  EDITING" else label,
            color = if (isFocused || isEditing) DvAccentBright else DvMuted,
            fontSize = 12.sp
        )
        Spacer(Modifier.height(2.dp))
        // On touch-first devices the field fills the available width and ignores widthDp;
        // otherwise it uses widthDp.
        Box(
            Modifier
                .let { base -> if (touchPortable) base.fillMaxWidth() else base.width(widthDp.dp) }
                .height(height)
                .border(
                    width = borderWidth,
                    color = if (isFocused || isEditing) DvAccent else DvBorder,
                    shape = RoundedCornerShape(6.dp)
                )
                .background(
                    color = if (isFocused || isEditing) DvFocusFill else DvPanel2,
                    shape = RoundedCornerShape(6.dp)
                )
                .clickable(enabled = touchPortable && !isEditing, onClick = onRequestEdit)
                .padding(horizontal = 10.dp, vertical = 5.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            val textStyle = TextStyle(color = Color.White, fontSize = 16.sp)
            val kbOptions = KeyboardOptions(
                keyboardType = keyboardType,
                imeAction = ImeAction.Done
            )
            val kbActions = KeyboardActions(
                onDone = { onFinishEdit() }
            )
            // readOnly applies only to non-touch devices while browsing. On touch-first devices
            // the field is always editable, so a tap can focus it and type even before the caller
            // sets isEditing.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                readOnly = !touchPortable && !isEditing,
                visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = kbOptions,
                keyboardActions = kbActions,
                textStyle = textStyle,
                cursorBrush = SolidColor(Color.White),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(browseFocusRequester)
                    .onFocusChanged { focusState ->
                        isFocused = focusState.isFocused
                        // On touch-first devices, any focus gain while not editing asks the caller
                        // to start editing, so a tap that reaches the text field rather than the
                        // Box click still begins the IME flow.
                        if (focusState.isFocused) {
                            Log.i("DORVONO_TEST", "PROVIDER_FIELD label=${label.replace(" ", "_")} editing=$isEditing touch=${profile.isTouchFirst}")
                            if (profile.isTouchFirst && !isEditing) onRequestEdit()
                        }
                    }
                    .onPreviewKeyEvent { key ->
                        if (key.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        val keyCode = key.key.nativeKeyCode
                        when {
                            (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER ||
                                keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) &&
                                !isEditing && key.nativeKeyEvent.repeatCount == 0 -> {
                                // This only asks the caller; nothing changes here until the caller
                                // sets isEditing to true.
                                onRequestEdit()
                                true
                            }
                            keyCode == KeyEvent.KEYCODE_DPAD_UP && !isEditing -> {
                                // Let UI focus travel naturally to previous editable/neighbor control.
                                focusManager.moveFocus(FocusDirection.Up)
                                true
                            }
                            keyCode == KeyEvent.KEYCODE_DPAD_DOWN && !isEditing -> {
                                // Let UI focus travel naturally to the next editable field/submit button.
                                focusManager.moveFocus(FocusDirection.Down)
                                true
                            }
                            isEditing && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) -> {
                                // While editing, swallow Up/Down so focus stays on this field.
                                true
                            }
                            // BACK is consumed while editing and reported to the caller, which
                            // must clear isEditing for the field to return to browsing.
                            isEditing && keyCode == KeyEvent.KEYCODE_BACK -> {
                                onFinishEdit()
                                true
                            }
                            else -> false
                        }
                    },
                decorationBox = { inner ->
                    if (value.isBlank() && !isEditing) {
                        // The hint is limited to one line so it fits the 36 dp non-touch height.
                        Text(
                            if (touchPortable) "Tap to enter" else "Press OK to enter",
                            color = Color(0xFF7F8A99),
                            fontSize = 16.sp,
                            maxLines = 1
                        )
                    }
                    inner()
                }
            )
        }
    }
}

/**
 * The overlay is stateless: the caller decides when to show it and when longWait turns on. compact
 * shrinks the background alpha, padding, spinner and text, and swaps in a shorter long-wait
 * message.
 */
@Composable
fun DORVONOBufferingOverlay(longWait: Boolean, compact: Boolean = false) {
    Column(
        modifier = Modifier
            .background(Color.Black.copy(alpha = if (compact) 0.62f else 0.68f), RoundedCornerShape(if (compact) 5.dp else 8.dp))
            .padding(horizontal = if (compact) 12.dp else 18.dp, vertical = if (compact) 8.dp else 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A platform ProgressBar is embedded through AndroidView. The factory creates it once for
        // each composition of this view, and because it is indeterminate it animates on its own
        // without any Compose state.
        AndroidView(
            factory = { ctx ->
                ProgressBar(ctx).apply {
                    isIndeterminate = true
                }
            },
            modifier = Modifier
                .width(if (compact) 26.dp else 34.dp)
                .height(if (compact) 26.dp else 34.dp)
        )
        Spacer(Modifier.height(if (compact) 4.dp else 6.dp))
        Text(
            text = if (longWait) {
                if (compact) "Still buffering…" else "Stream is taking longer than expected"
            } else {
                "Buffering…"
            },
            color = Color.White,
            fontSize = if (compact) 11.sp else 14.sp
        )
        // The BACK hint is added only for a long wait in the full-size layout; the compact form
        // shows just the spinner and one line.
        if (longWait && !compact) {
            Text(
                text = "BACK to leave this stream",
                color = DvMuted,
                fontSize = 10.sp,
                modifier = Modifier.padding(top = 3.dp)
            )
        }
    }
}
