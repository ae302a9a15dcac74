/*
 * Registers the notification channel once at process start and keeps one process-wide flag that
 * follows activity resume and pause.
 */
package app.elrivia

import android.app.Activity
import android.app.Application
import android.os.Bundle

// Application-level setup: create the notification channel and track whether any Activity is
// in the foreground.
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Notify.createChannel(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // When one activity replaces another, Android pauses the old one before resuming the
            // new one. The flag therefore goes false and then true, and ends up true.
            override fun onActivityResumed(a: Activity) { foreground = true }
            override fun onActivityPaused(a: Activity) { foreground = false }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }

    companion object {
        /**
         * Marked volatile so that a write made on the main thread is seen by reads on any other
         * thread.
         */
        @Volatile var foreground: Boolean = false
    }
}
