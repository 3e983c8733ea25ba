/*
 * Hooks Robolectric's per-test lifecycle so that, before every test, beforeTest repairs by
 * reflection the shared Compose dispatcher and its Choreographer; prepareTest and afterTest do
 * nothing.
 */
package com.DORVONO.player

import android.app.Application
import android.os.Handler
import androidx.compose.ui.platform.AndroidUiDispatcher
import java.lang.reflect.Method
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.TestLifecycleApplication
import org.robolectric.util.ReflectionHelpers

/**
 * The tests' application (robolectric.properties). Compose's AndroidUiDispatcher.Main outlives a test in this JVM,
 * but Robolectric drops the main looper's messages after each test: when a state write from a background thread
 * (an effect resumed off Dispatchers.IO as the test ends) has the dispatcher post its callback after the last idle,
 * the callback is lost and the dispatcher, still marked as scheduled, never posts again. GlobalSnapshotManager then
 * applies no state written outside a frame (a click's), and the next tests never get Compose idle. Each test starts
 * by running that callback once. The dispatcher also asks the main Choreographer for a frame: Robolectric resets the
 * Choreographer before it drops the messages, so a request between the two leaves it with a frame scheduled and no
 * message to run it, and no view is ever laid out again (ActivityController.windowFocusChanged then fails on the
 * activity's missing ViewRootImpl). Each test starts with no such frame.
 */
class TestApplication : Application(), TestLifecycleApplication {
    override fun beforeTest(method: Method?) {
        // Main is a coroutine context, and its interceptor element is the single dispatcher shared
        // by all tests in the JVM.
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val choreographer = dispatcher.choreographer
        // Holds the Choreographer's own lock, so nothing can schedule a frame between the check
        // and the reset.
        synchronized(ReflectionHelpers.getField<Any>(choreographer, "mLock")) {
            // The flag is cleared only when the handler holds no message that could still run the
            // frame; a frame with a pending message is left alone.
            if (ReflectionHelpers.getField(choreographer, "mFrameScheduled") &&
                !ReflectionHelpers.getField<Handler>(choreographer, "mHandler").hasMessagesOrCallbacks()
            ) ReflectionHelpers.setField(choreographer, "mFrameScheduled", false)
        }
        // Reads the private dispatchCallback field and runs it once on this thread; if the field
        // is renamed, getDeclaredField throws and every test fails in beforeTest.
        val callback = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }
        (callback.get(dispatcher) as Runnable).run()
    }

    override fun prepareTest(test: Any?) = Unit

    override fun afterTest(method: Method?) = Unit
}
