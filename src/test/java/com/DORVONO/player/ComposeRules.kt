/*
 * Builds the compose rules the tests use, giving ui-test a coroutine context whose only element is
 * a custom TestDispatcher. That dispatcher runs a block at once, unconfined, when it is dispatched
 * from the main thread; otherwise it posts the block both to the main looper and to a test
 * scheduler and runs it on whichever comes first. The context hands out the dispatcher through get
 * but behaves as empty for fold, plus and minusKey, so nothing of it enters the composition's own
 * context.
 */
@file:OptIn(ExperimentalTestApi::class)

package com.DORVONO.player

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher

/*
 * The tests' compose rules. On a device the coroutines of a composition (LaunchedEffect, rememberCoroutineScope) run on
 * the main thread and come back to it from withContext(Dispatchers.IO). ui-test 1.7 runs them on an
 * UnconfinedTestDispatcher, which goes on in the thread that resumes it: back from IO, the app wrote snapshot state
 * and its main-thread structures (GuideEpgWork) from IO threads, at the same time as the main thread. MainThreadEffects
 * runs them as that dispatcher does on the main thread, and brings a coroutine resumed on another thread back to the
 * main looper, as AndroidUiDispatcher does on a device.
 *
 * ui-test takes the TestDispatcher of its effectContext and wraps it in its own interceptor, but 1.7 also leaves it in
 * the composition's context, where two interceptors then disagree (a flow collected there fails its context check):
 * this context hands over the dispatcher and adds nothing to the composition's.
 */
internal class MainThreadEffects : CoroutineContext {
    // TestDispatcher, which ui-test asks for, has no public constructor.
    @Suppress("INVISIBLE_REFERENCE")
    private val dispatcher = object : TestDispatcher() {
        // ui-test advances virtual time through this scheduler, and the clock below shares it, so
        // stepping it also runs the blocks queued there.
        override val scheduler = TestCoroutineScheduler()
        private val main = Handler(Looper.getMainLooper())
        // With SupervisorJob, one failing block does not cancel the scope for later dispatches.
        private val unconfined = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
        private val clock = StandardTestDispatcher(scheduler)
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            // On the main thread the block starts at once, in the caller's frame, as an unconfined
            // dispatcher would run it.
            if (Looper.myLooper() == main.looper) unconfined.launch { block.run() } else {
                // On the main thread, at the first turn the test gives it: its looper idles, or the test clock steps.
                val once = AtomicBoolean()
                // Each block is delivered twice, and compareAndSet lets only the first delivery
                // run it; the second finds the flag set and does nothing.
                val run = Runnable { if (once.compareAndSet(false, true)) block.run() }
                main.post(run)
                clock.dispatch(context, run)
            }
        }
    }
    /**
     * A lookup by key reaches the dispatcher, so ui-test finds it under the
     * ContinuationInterceptor key.
     */
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? = dispatcher[key]
    /**
     * Folding sees no elements, so merging this context into another adds nothing.
     */
    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R = initial
    /**
     * Adding any context returns just that context, leaving this one out.
     */
    override fun plus(context: CoroutineContext): CoroutineContext = context
    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext = this
}

/**
 * Reified so the activity class can be passed to createAndroidComposeRule; each rule gets a new
 * MainThreadEffects and so its own scheduler.
 */
internal inline fun <reified A : ComponentActivity> createAppComposeRule() = createAndroidComposeRule<A>(MainThreadEffects())

internal fun createEmptyAppComposeRule() = createEmptyComposeRule(MainThreadEffects())
