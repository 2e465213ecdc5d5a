package com.syvonix.lib.applet.lifecycle

import android.os.Bundle
import androidx.fragment.app.Fragment

/** Told of the lifecycle of the screen it observes. */
interface LifecycleObserver {
    fun onCreate() {}

    fun onResume() {}

    fun onPause() {}

    fun onDestroy() {}
}

/** Dispatches a screen's lifecycle to its observers. */
class LifecycleRegistry {
    private val observers = mutableListOf<LifecycleObserver>()

    fun addObserver(observer: LifecycleObserver) {
        // An observer added twice is still told of each event only once.
        if (observer !in observers) observers.add(observer)
    }

    fun removeObserver(observer: LifecycleObserver) {
        observers.remove(observer)
    }

    /**
     * Dispatches over a copy, so an observer may add or remove observers, itself included, while
     * it is being told.
     */
    internal fun dispatch(event: (LifecycleObserver) -> Unit) = observers.toList().forEach(event)
}

interface LifecycleRegistryOwner {
    val lifecycleRegistry: LifecycleRegistry
}

/**
 * A headless fragment that passes its activity's lifecycle to its registry.
 */
class LifecycleFragment : Fragment() {
    /**
     * An observer hears only the events after it was added; earlier ones are not replayed.
     */
    val lifecycleRegistry = LifecycleRegistry()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observers hear each event after the fragment's own super call has run.
        lifecycleRegistry.dispatch { it.onCreate() }
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.dispatch { it.onResume() }
    }

    override fun onPause() {
        super.onPause()
        lifecycleRegistry.dispatch { it.onPause() }
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycleRegistry.dispatch { it.onDestroy() }
    }
}

/** An observer that hears only what it overrides. */
open class LifecycleObserverAdapter : LifecycleObserver
