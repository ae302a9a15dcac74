/*
 * JavaScript-interface methods are called on a WebView background thread. Each one hands its work
 * to the activity through onUi, and results go back to the page through jsCallback, keyed by the
 * callback id the page supplied.
 */
package app.elrivia

import android.webkit.JavascriptInterface
import android.webkit.WebView

// Methods exposed to the web page. Each action runs on the UI thread, and only while the
// activity is alive and the current page is trusted.
class Bridge(private val act: MainActivity, private val web: WebView) {
    private fun onUi(block: () -> Unit) {
        // The finishing and trust checks run when the block executes on the UI thread, not when
        // the call arrives. If the page navigates away in between, the action is dropped.
        act.runOnUiThread { if (!act.isFinishing && act.isTrusted(web.url)) block() }
    }

    @JavascriptInterface
    fun store(): String = "direct"

    @JavascriptInterface
    fun version(): String = "10.0.0+10"

    @JavascriptInterface
    fun purchase(cbId: String, sku: String, payload: String) = onUi {
        val b = act.billing
        // When there is no billing client, the page still gets a callback, here a failure result
        // carrying a message.
        if (b == null) act.jsCallback(web, cbId, StoreBilling.fail("\u067e\u0631\u062f\u0627\u062e\u062a \u062f\u0631\u0648\u0646\u200c\u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0627\u06cc \u062f\u0631 \u0627\u06cc\u0646 \u0646\u0633\u062e\u0647 \u0641\u0639\u0627\u0644 \u0646\u06cc\u0633\u062a."))
        else b.purchase(sku, payload) { act.jsCallback(web, cbId, it) }
    }

    @JavascriptInterface
    fun consume(token: String) = onUi { act.billing?.consume(token) }

    @JavascriptInterface
    fun restore(cbId: String) = onUi {
        val b = act.billing
        // When there is no billing client, restore answers with an empty item list rather than an
        // error.
        if (b == null) act.jsCallback(web, cbId, StoreBilling.items(emptyList()))
        else b.restore { act.jsCallback(web, cbId, it) }
    }

    @JavascriptInterface
    fun setToken(token: String, uid: String) = onUi { act.onToken(token, uid) }

    @JavascriptInterface
    fun clearToken() = onUi { Notify.clearToken(act) }

    @JavascriptInterface
    fun share(title: String, url: String) = onUi { act.share(title, url) }

    @JavascriptInterface
    fun openExternal(url: String) = onUi { act.openExternal(url) }

    @JavascriptInterface
    fun onboardingDone() = onUi { act.finishOnboarding() }
}
