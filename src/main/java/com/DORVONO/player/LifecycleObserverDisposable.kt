package com.DORVONO.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

/**
 * A null activity or null lifecycle skips removal without error.
 */
private class LifecycleObserverDisposable(private val activity: MainActivity?, private val observer: LifecycleEventObserver) : DisposableEffectResult { override fun dispose() { activity?.lifecycle?.removeObserver(observer) } }
