/*
 * Hosts the site in a WebView and connects it to Android for links, the back button, file and
 * camera picks, the splash, first-run onboarding, update dialogs and notification setup. onCreate
 * builds the views, applies the cached config from Remote, loads the start page, then refreshes
 * the config in the background. That refresh, the page-load callbacks and a 9-second cap all feed
 * maybeHideSplash and hideSplash, which then start onboarding or ask for notification permission.
 * Main-view navigations go through route or an explicit bindBridge call, so the "AghApp" interface
 * is attached only while a trusted page is shown. Each file-chooser request is held in
 * fileCallback and answered once in deliverFiles.
 */
package app.elrivia

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import java.util.Locale
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Main page view. The onboarding view is a second WebView shown over it only during the
     * first-run intro.
     */
    private lateinit var web: WebView
    private lateinit var onboarding: WebView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var progress: ProgressBar
    private lateinit var offline: View
    private lateinit var splash: LinearLayout

    /**
     * Its result always goes to deliverFiles, which answers the pending fileCallback.
     */
    private lateinit var fileLauncher: ActivityResultLauncher<Intent>
    private lateinit var notifPermission: ActivityResultLauncher<String>
    /**
     * The WebView callback waiting for picked files. It is cleared as soon as it is answered, so
     * each request gets one reply.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The camera output file offered for the current chooser request. deliverFiles uses it only
     * when the result carries no URIs.
     */
    private var cameraUri: Uri? = null

    /**
     * Runs the delayed splash tasks on the UI thread. onDestroy clears it so no queued task
     * touches destroyed views.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Time of the last back press that found no history, used for the 2000 ms double-press exit.
     */
    private var lastBack = 0L
    /**
     * Set once hideSplash runs. Every later hide attempt returns early.
     */
    private var splashGone = false
    /**
     * Read by the system splash's keep-on-screen condition. The system splash stays until this
     * turns false.
     */
    private var keepSystemSplash = true
    private var splashStart = 0L
    /**
     * Minimum time our own splash stays up. applySplash replaces it from config, clamped to
     * 0..5000 ms.
     */
    private var splashMinMs = 1200L
    /**
     * pageLoaded and configReady must both be true, unless the device is offline, before
     * maybeHideSplash lets the splash go.
     */
    private var pageLoaded = false
    private var configReady = false
    /**
     * Set on a main-frame load error so that the following onPageFinished leaves the offline view
     * visible.
     */
    private var mainFrameError = false
    /**
     * Guards startOnboarding so the intro view is set up and loaded only once per activity
     * instance.
     */
    private var onboardingShown = false

    /**
     * The cached config at first, replaced by the fetched one when the fetch returns non-null.
     */
    private var config: JSONObject? = null
    var billing: StoreBilling? = null
        private set

    // وب‌ویوهایی که پل «AghApp» فعلاً از آن‌ها برداشته شده است
    private val unbridged = HashSet<WebView>()

    /**
     * Hosts matched exactly or as a parent domain by isExternalHost. Links to them leave the
     * WebView for other apps instead of loading in place.
     */
    private val externalHosts = listOf(
        "cafebazaar.ir", "myket.ir", "play.google.com", "t.me", "telegram.me",
        "instagram.com", "wa.me", "api.whatsapp.com", "whatsapp.com",
        "eitaa.com", "ble.ir", "rubika.ir", "splus.ir", "igap.net",
        "youtube.com", "youtu.be", "aparat.com", "linkedin.com", "twitter.com", "x.com",
        "maps.google.com", "goo.gl", "neshan.org", "balad.ir"
    )

    /**
     * installSplashScreen must run before super.onCreate. The licence check returns before
     * setContentView, so the lateinit views stay uninitialised; that is why onNewIntent, onResume,
     * onPause and onDestroy check isInitialized first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        // The system splash stays while keepSystemSplash is true. The 300 ms post below releases
        // it so the custom splash layout takes over.
        splashScreen.setKeepOnScreenCondition { keepSystemSplash }
        // قفل لایسنس
        if (!Hosts.licensed()) {
            // Releases the system splash so the toast shows before finish.
            keepSystemSplash = false
            android.widget.Toast.makeText(this, "این نسخه از اپ مجاز نیست.", android.widget.Toast.LENGTH_LONG).show()
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        web = findViewById(R.id.web)
        swipe = findViewById(R.id.swipe)
        progress = findViewById(R.id.progress)
        offline = findViewById(R.id.offline)
        onboarding = findViewById(R.id.onboarding)
        splash = findViewById(R.id.splash)

        // Result launchers are registered in onCreate, before the activity starts, as the Activity
        // Result API requires.
        fileLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            deliverFiles(it.resultCode, it.data)
        }
        // Scheduling is retried only when the user grants the permission. A denial changes
        // nothing.
        notifPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) scheduleNotifications()
        }

        // تنظیم‌های ذخیره‌شدهٔ قبلی فوراً؛ دریافت تازه بعداً
        config = Remote.cached(this)
        // The cached splash settings are applied at once, so the splash looks as last configured
        // before the network answers.
        applySplash(config)
        // اسپلش سیستمی را زود برداریم که اسپلش خودمان دیده شود.
        splashStart = System.currentTimeMillis()
        main.postDelayed({ keepSystemSplash = false }, 300L)
        // This forced hide runs even if the page or config never arrives, so the splash can stay
        // at most about 9 seconds.
        main.postDelayed({ hideSplash(forced = true) }, 9000L) // سقف انتظار

        // چرخش صفحه/بازگشت از رم؛ بازسازی اسپلش جدید لازم نیست
        if (savedInstanceState != null) {
            // After recreation the page is already there, so both splashes are dropped and every
            // later hide call returns early.
            keepSystemSplash = false
            splash.visibility = View.GONE
            splashGone = true
        }

        setupWebView(web)
        // The bridge is added unconditionally here, before the first load. bindBridge later
        // removes it when navigation leaves the trusted domain, or when a restored page is not
        // trusted.
        web.addJavascriptInterface(Bridge(this, web), "AghApp")

        swipe.setColorSchemeColors(ContextCompat.getColor(this, R.color.primary))
        // reload repeats the current URL, so the bridge state set for that URL still applies.
        swipe.setOnRefreshListener { web.reload() }
        // رفرش کشیدنی وقتی صفحه بالاست و صفحهٔ پنل یا معرفی نیست
        swipe.setOnChildScrollUpCallback { _, _ ->
            web.scrollY > 0 || !refreshAllowed(web.url)
        }

        // With no page, or only about:blank, the home page is loaded. Otherwise the bridge is
        // matched to the current URL before reloading.
        findViewById<View>(R.id.retry).setOnClickListener {
            offline.visibility = View.GONE
            mainFrameError = false
            val cur = web.url
            if (cur.isNullOrEmpty() || cur == "about:blank") {
                bindBridge(web, "https://site.example/")
                web.loadUrl("https://site.example/")
            } else {
                bindBridge(web, cur)
                web.reload()
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = onBack()
        })

        // createBilling may return null, in which case billing stays null. onDestroy disposes
        // whatever was created.
        billing = createBilling(this)?.also { it.connect() }

        // restoreState returns null when the bundle holds no WebView state. A fresh load from
        // startUrl follows in that case.
        if (savedInstanceState != null && web.restoreState(savedInstanceState) != null) {
            pageLoaded = true
            // restoreState does not pass through route, so the restored page is bound here.
            bindBridge(web, web.copyBackForwardList().currentItem?.url)
        } else {
            // A deep link in the launching intent opens directly only if isTrusted accepts it.
            web.loadUrl(startUrl(intent))
        }

        // تنظیم‌های روزآمد و ثبت اقدام‌های پس‌زمینه
        Remote.fetch(this) { json ->
            runOnUiThread {
                // The fetch can complete after the user has left or the activity was recreated.
                // Skipping it then keeps dialogs and splash changes off a finishing or destroyed
                // activity.
                if (isFinishing || isDestroyed) return@runOnUiThread
                // A null result means the fetch gave nothing. The cached config stays, but
                // configReady is still set so the splash is not held back.
                if (json != null) {
                    config = json
                    if (!splashGone) applySplash(json) // اگر اسپلش هنوز پیداست، با تنظیم تازه عوض شود
                }
                configReady = true
                maybeHideSplash()
                // Runs even on a failed fetch, using the cached config when one exists.
                config?.let { checkUpdate(it) }
                scheduleNotifications()
            }
        }
    }

    /**
     * Only trusted deep links are loaded into the running view; any other data URI is ignored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (!::web.isInitialized) return
        val uri = intent.data
        if (uri != null && isTrusted(uri.toString())) {
            bindBridge(web, uri.toString())
            web.loadUrl(uri.toString())
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with restoreState in onCreate so rotation keeps the page and its history.
        if (::web.isInitialized) web.saveState(outState)
    }

    override fun onResume() {
        super.onResume()
        if (!::web.isInitialized) return
        web.onResume()
        // Tells the page, through a window event, that the app came back to the foreground.
        web.evaluateJavascript("window.dispatchEvent(new Event('agh:app-resume'))", null)
    }

    override fun onPause() {
        super.onPause()
        if (!::web.isInitialized) return
        web.onPause()
        // Writes cookies to storage so the session survives if the process is killed while in the
        // background.
        CookieManager.getInstance().flush()
    }

    override fun onDestroy() {
        billing?.dispose()
        // Removes the pending 300 ms, 9 s and min-time splash tasks before the views are
        // destroyed.
        main.removeCallbacksAndMessages(null)
        if (::web.isInitialized) web.destroy()
        if (::onboarding.isInitialized) onboarding.destroy()
        super.onDestroy()
    }

    // ============================ تنظیم وبویو ============================

    private fun startUrl(i: Intent?): String {
        val raw = i?.data?.toString()
        return if (raw != null && isTrusted(raw)) raw else "https://site.example/"
    }

    /**
     * Applied to the main view and, lazily, to the onboarding view. File access is off, content
     * URIs are allowed, and scripts cannot open pop-up windows.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(w: WebView) {
        val s = w.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        s.loadWithOverviewMode = true
        s.useWideViewPort = true
        s.setSupportZoom(false)
        s.builtInZoomControls = false
        s.textZoom = 100
        s.mediaPlaybackRequiresUserGesture = true
        s.allowFileAccess = false
        s.allowContentAccess = true
        s.javaScriptCanOpenWindowsAutomatically = false
        s.setSupportMultipleWindows(false)
        // محتوای مخلوط مسدود بماند
        s.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // The app marker is added to the existing user agent rather than replacing it.
        s.userAgentString = s.userAgentString + " AghApp/10.0.0+10 (direct)"

        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are enabled per WebView, so this must run for each view passed in.
        CookieManager.getInstance().setAcceptThirdPartyCookies(w, true)

        w.overScrollMode = View.OVER_SCROLL_NEVER
        w.setBackgroundColor(Color.WHITE)

        // Both views share these callbacks. Callbacks that touch progress, swipe, splash or
        // offline state return early for any view other than web.
        w.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                route(view, request.url)

            // Older-API overload. It routes the same way as the request-based one above.
            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                route(view, Uri.parse(url))

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                if (view !== web) return
                // Each new main-frame load clears the previous error and decides whether
                // pull-to-refresh fits the new URL.
                mainFrameError = false
                swipe.isEnabled = refreshAllowed(url)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                if (view !== web) return
                swipe.isRefreshing = false
                progress.visibility = View.GONE
                // onPageFinished still fires after a failed load. The error flag keeps the offline
                // view from being hidden then.
                if (!mainFrameError) offline.visibility = View.GONE
                pageLoaded = true
                maybeHideSplash()
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Errors in sub-resources are ignored. Only a failed main document shows the
                // offline view.
                if (view !== web || !request.isForMainFrame) return
                mainFrameError = true
                swipe.isRefreshing = false
                offline.visibility = View.VISIBLE
                // Both gates are forced true so the splash can leave and show the offline view
                // instead of waiting for the 9 s cap.
                pageLoaded = true
                configReady = true
                maybeHideSplash()
            }
        }

        w.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, p: Int) {
                if (view !== web) return
                progress.progress = p
                // The bar shows only between 1 and 99 percent and only after the splash is gone,
                // so it never draws over it.
                progress.visibility = if (p in 1..99 && splashGone) View.VISIBLE else View.GONE
                // 80 percent counts as loaded for the splash, so it can start hiding before
                // onPageFinished.
                if (p >= 80 && !pageLoaded) {
                    pageLoaded = true; maybeHideSplash()
                }
            }

            override fun onShowFileChooser(view: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean =
                openFileChooser(cb, params)
        }

        // Downloads are not handled in the WebView; the URL goes to an outside app.
        w.setDownloadListener { url, _, _, _, _ -> openExternal(url) }
    }

    private fun refreshAllowed(url: String?): Boolean {
        // A null URL allows refresh.
        if (url == null) return true
        val panel = config?.optJSONObject("links")?.optString("panel") ?: ""
        if (panel.isNotEmpty()) {
            val panelPath = Uri.parse(panel).path?.trimEnd('/') ?: ""
            val curPath = Uri.parse(url).path ?: ""
            if (panelPath.isNotEmpty() && curPath.startsWith(panelPath)) return false
        }
        return !url.contains("agh_onboarding")
    }

    // ============================ مسیریابی لینک‌ها ============================

    fun isTrusted(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        val u = Uri.parse(url)
        val scheme = u.scheme ?: return false
        if (scheme != "https" && scheme != "http") return false
        // With the https home URL this test is always true, so every http URL is rejected.
        if (scheme == "http" && !"https://site.example/".startsWith("http:")) return false
        val host = u.host?.lowercase(Locale.ROOT) ?: return false
        val domain = "site.example".lowercase(Locale.ROOT).removePrefix("www.")
        return host == domain || host == "www.$domain" || host.endsWith(".$domain")
    }

    /**
     * The host is lowercased first. "M.Example.com" matches an "example.com" entry through the
     * dot-suffix test.
     */
    private fun isExternalHost(host: String): Boolean {
        val h = host.lowercase(Locale.ROOT)
        return externalHosts.any { h == it || h.endsWith(".$it") }
    }

    /** پل «AghApp» فقط برای صفحه‌های دامنهٔ خود سایت در دسترس باشد. */
    private fun bindBridge(view: WebView, url: String?) {
        // unbridged records views whose interface is removed. The Boolean results of remove and
        // add make each attach or detach happen only on a real change, not on every URL.
        if (isTrusted(url)) {
            if (unbridged.remove(view)) view.addJavascriptInterface(Bridge(this, view), "AghApp")
        } else if (unbridged.add(view)) {
            view.removeJavascriptInterface("AghApp")
        }
    }

    /**
     * Returns false to let the WebView load the URI itself and true when the URI was handed
     * elsewhere. A URI with no scheme is left to the WebView.
     */
    private fun route(view: WebView, uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return false
        if (view === onboarding) {
            if ((scheme == "http" || scheme == "https") && (isTrusted(uri.toString()) &&
                        !uri.toString().contains("agh_onboarding") || !isTrusted(uri.toString()))
            ) {
                if (isTrusted(uri.toString())) {
                    finishOnboarding()
                    bindBridge(web, uri.toString())
                    web.loadUrl(uri.toString())
                } else openExternal(uri.toString())
                return true
            }
            return false
        }
        when (scheme) {
            "http", "https" -> {
                // Trusted pages load in place with the bridge attached.
                if (isTrusted(uri.toString())) {
                    bindBridge(view, uri.toString())
                    return false
                }
                // Hosts on the external list open in other apps. Any other untrusted host loads in
                // place, with the bridge removed first.
                if (isExternalHost(uri.host ?: "")) openExternal(uri.toString()) else {
                    bindBridge(view, uri.toString())
                    return false
                }
            }
            "intent" -> openIntentUri(uri.toString())
            "about", "data", "blob", "javascript" -> return false
            // tel/mailto/sms/geo/مغازه‌ها و … به برنامه‌ی همان نوع سپرده می‌شوند
            else -> openExternal(uri.toString())
        }
        // Reached for handed-off links, so the WebView does not load them.
        return true
    }

    /**
     * The component and selector are cleared and BROWSABLE is added, so only apps that take
     * browsable links can handle the intent. The outer catch covers a URI that cannot be parsed.
     */
    private fun openIntentUri(raw: String) {
        try {
            val intent = Intent.parseUri(raw, Intent.URI_INTENT_SCHEME).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                // از «کامپوننت» لینک صرف‌نظر شود؛ فقط دسته و داده مهم‌اند.
                component = null
                selector = null
            }
            try {
                startActivity(intent)
            } catch (_: android.content.ActivityNotFoundException) {
                // With no matching app, browser_fallback_url is tried next and then a market link
                // for the package. If neither exists, nothing happens.
                val fb = intent.getStringExtra("browser_fallback_url")
                when {
                    fb != null -> if (isTrusted(fb)) {
                        bindBridge(web, fb)
                        web.loadUrl(fb)
                    } else openExternal(fb)
                    intent.`package` != null -> openExternal("market://details?id=${intent.`package`}")
                }
            }
        } catch (_: Exception) {
            toast(getString(R.string.no_app))
        }
    }

    /**
     * Any start failure, including no matching app, only shows a toast.
     */
    fun openExternal(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (_: Exception) {
            toast(getString(R.string.no_app))
        }
    }

    fun share(title: String, url: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            // For example, title "Sale" with url U sends "Sale\nU". A blank title, or one equal to
            // the URL, sends the URL alone.
            putExtra(Intent.EXTRA_TEXT, if (title.isBlank() || title == url) url else "$title\n$url")
        }
        startActivity(Intent.createChooser(intent, getString(R.string.share)))
    }

    /** پاسخ به وب‌ویوی فراخواننده؛ روی همان پنجره‌ای که callback ثبت کرده. */
    fun jsCallback(target: WebView, id: String, json: String) {
        target.evaluateJavascript(
            "window.__aghAppCb&&window.__aghAppCb(" + JSONObject.quote(id) + "," + JSONObject.quote(json) + ")", null
        )
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    private fun isOnline(): Boolean {
        // With no ConnectivityManager the device counts as online. With no active network it
        // counts as offline.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return true
        @Suppress("DEPRECATION")
        return cm.activeNetworkInfo?.isConnected ?: false
    }

    // ============================ انتخاب فایل و دوربین ============================

    private fun openFileChooser(cb: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean {
        // Any earlier request still waiting is answered with null before the new callback takes
        // its place.
        fileCallback?.onReceiveValue(null)
        fileCallback = cb
        cameraUri = null

        // نوع مدیا مشخص می‌کند کدام فعل دوربین باز شود.
        if (params.isCaptureEnabled) {
            val tp = params.acceptTypes.joinToString(",").lowercase(Locale.ROOT)
            val wantVideo = "video" in tp
            try {
                val dir = File(cacheDir, "camera").apply { mkdirs() }
                val f = File(dir, (if (wantVideo) "video-" else "photo-") + System.currentTimeMillis() +
                        (if (wantVideo) ".mp4" else ".jpg"))
                // The file is shared through the FileProvider authority made of the package name
                // plus ".files", so the camera app can write to it.
                val uri = FileProvider.getUriForFile(this, "$packageName.files", f)
                val cap = Intent(
                    if (wantVideo) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE
                ).apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    if (wantVideo) {
                        // A positive media.video_max_sec limits clip length. Missing or 0 means no
                        // limit. Quality 1 asks for high quality.
                        val maxSec = config?.optJSONObject("media")?.optInt("video_max_sec", 0) ?: 0
                        if (maxSec > 0) putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxSec)
                        putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
                    }
                }
                // If no camera app resolves, control falls through to the normal chooser below.
                if (cap.resolveActivity(packageManager) != null) {
                    cameraUri = uri
                    fileLauncher.launch(cap)
                    return true
                }
            } catch (_: Exception) { cameraUri = null }
        }

        // If params cannot build an intent, the chooser falls back to any content type.
        val baseIntent = try {
            params.createIntent()
        } catch (_: Exception) {
            Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        baseIntent.addCategory(Intent.CATEGORY_OPENABLE)
        if (params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            baseIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }

        // An empty accept list counts as image, so a photo-camera option is still added.
        val tp = params.acceptTypes.joinToString(",").lowercase(Locale.ROOT)
        val extra = ArrayList<Intent>()
        if (tp.isEmpty() || "image" in tp) {
            try {
                val dir = File(cacheDir, "camera").apply { mkdirs() }
                val f = File(dir, "photo-${System.currentTimeMillis()}.jpg")
                val uri = FileProvider.getUriForFile(this, "$packageName.files", f)
                val cam = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                if (cam.resolveActivity(packageManager) != null) {
                    cameraUri = uri
                    extra.add(cam)
                }
            } catch (_: Exception) { cameraUri = null }
        }
        if ("video" in tp && cameraUri == null) {
            try {
                val dir = File(cacheDir, "camera").apply { mkdirs() }
                val f = File(dir, "video-${System.currentTimeMillis()}.mp4")
                val uri = FileProvider.getUriForFile(this, "$packageName.files", f)
                val cam = Intent(MediaStore.ACTION_VIDEO_CAPTURE).apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
                    addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                if (cam.resolveActivity(packageManager) != null) {
                    cameraUri = uri
                    extra.add(cam)
                }
            } catch (_: Exception) { cameraUri = null }
            // اگر فقط ویدیو خواسته شده، انتخابگر فایل هم فقط ویدیو نشان دهد
            if ("video/" in tp && "image" !in tp) baseIntent.setType("video/*")
        }

        // The camera intents appear as extra entries beside the file picker.
        val chooser = Intent.createChooser(baseIntent, getString(R.string.choose_file))
        if (extra.isNotEmpty()) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extra.toTypedArray())
        return try {
            fileLauncher.launch(chooser)
            true
        } catch (_: Exception) {
            // When the launch fails, the callback is dropped unanswered and false is returned to
            // the WebView.
            fileCallback = null
            false
        }
    }

    /**
     * The callback is taken and cleared first, so a second result cannot answer it again. A
     * cancelled or failed result replies null.
     */
    private fun deliverFiles(resultCode: Int, data: Intent?) {
        val cb = fileCallback ?: return
        fileCallback = null
        if (resultCode != RESULT_OK) { cb.onReceiveValue(null); return }
        val results = mutableListOf<Uri>()
        // Multiple picks come in clipData; a single pick comes in data.
        data?.clipData?.let { cd -> for (i in 0 until cd.itemCount) results.add(cd.getItemAt(i).uri) }
        if (results.isEmpty()) data?.data?.let { results.add(it) }
        // عکس/ویدیوی دوربین: اگر نتیجه داده‌ای نداشت، فایل خروجی دوربین به کار رود
        if (results.isEmpty()) {
            val cu = cameraUri
            if (cu != null) {
                // The camera file is looked up by the URI's last segment in cache/camera. It is
                // used only if it exists and is not empty, so a cancelled capture returns null.
                val f = File(File(cacheDir, "camera"), cu.lastPathSegment ?: "")
                if (f.exists() && f.length() > 0) results.add(cu)
            }
        }
        cb.onReceiveValue(if (results.isNotEmpty()) results.toTypedArray() else null)
    }

    // ============================ اسپلش ============================

    private fun applySplash(cfg: JSONObject?) {
        // Without a "splash" object the layout's own look stays. Colours are applied only when
        // they parse.
        val sp = cfg?.optJSONObject("splash") ?: return
        parseColor(sp.optString("bg"))?.let {
            splash.setBackgroundColor(it)
            window.statusBarColor = it
        }
        val tv = findViewById<TextView>(R.id.splashText)
        tv.text = sp.optString("text")
        parseColor(sp.optString("text_color"))?.let { tv.setTextColor(it) }
        // For example, min_ms 8000 becomes 5000 and -1 becomes 0. If the key is missing, 1200 is
        // used.
        splashMinMs = sp.optLong("min_ms", 1200L).coerceIn(0L, 5000L)
        val logoFile = Remote.splashLogo(this)
        if (logoFile.exists()) {
            val bmp = BitmapFactory.decodeFile(logoFile.absolutePath)
            if (bmp != null) findViewById<ImageView>(R.id.splashLogo).setImageBitmap(bmp)
        }
    }

    /**
     * Blank or unparseable strings give null, so callers keep their current colour.
     */
    private fun parseColor(s: String?): Int? = try {
        if (s.isNullOrBlank()) null else Color.parseColor(s.trim())
    } catch (_: Exception) { null }

    /**
     * Waits for page load and, unless offline, for config. Then it waits out the rest of
     * splashMinMs. For example, with 1200 ms and a load at 700 ms, the hide runs 500 ms later.
     */
    private fun maybeHideSplash() {
        if (splashGone || !pageLoaded) return
        if (!configReady && isOnline()) return
        val wait = splashMinMs - (System.currentTimeMillis() - splashStart)
        if (wait > 0) main.postDelayed({ hideSplash(false) }, wait) else hideSplash(false)
    }

    /**
     * A forced call, from the 9 s cap, skips the load and minimum-time checks. A delayed call
     * checks them again because it runs later.
     */
    private fun hideSplash(forced: Boolean) {
        if (splashGone) return
        if (!forced) {
            if (!pageLoaded || System.currentTimeMillis() - splashStart < splashMinMs) return
        }
        splashGone = true
        keepSystemSplash = false
        window.statusBarColor = ContextCompat.getColor(this, R.color.dark)
        // Onboarding starts under the fading splash. The permission request then waits for
        // finishOnboarding, so the two never overlap.
        val onboard = needsOnboarding()
        if (onboard) startOnboarding()
        splash.animate().alpha(0f).setDuration(250).withEndAction {
            splash.visibility = View.GONE
        }.start()
        if (!onboard) askNotificationPermission()
    }

    // ============================ معرفی اولین اجرا ============================

    private fun needsOnboarding(): Boolean {
        // Shows the intro when its version is newer than the one stored. For example, version 2
        // with seen 1 shows it, and finishOnboarding then stores 2.
        val ob = config?.optJSONObject("onboarding") ?: return false
        if (!ob.optBoolean("enabled")) return false
        val seen = Remote.prefs(this).getInt("onboarding_seen", 0)
        return ob.optInt("version", 1) > seen
    }

    /**
     * The onboarding view is set up only on first use. Its bridge is added directly because its
     * URL is the site's own home page.
     */
    private fun startOnboarding() {
        if (onboardingShown) return
        onboardingShown = true
        setupWebView(onboarding)
        onboarding.addJavascriptInterface(Bridge(this, onboarding), "AghApp")
        onboarding.setBackgroundColor(Color.TRANSPARENT)
        onboarding.visibility = View.VISIBLE
        swipe.isEnabled = false
        val url = "https://site.example/".let { it + (if ("?" in it) "&" else "?") + "agh_onboarding=1" }
        onboarding.loadUrl(url)
    }

    /**
     * The version is stored before the fade, so the intro will not return even if the activity
     * closes mid-animation. After the fade the view loads about:blank to stop its page.
     */
    fun finishOnboarding() {
        val version = config?.optJSONObject("onboarding")?.optInt("version", 1) ?: 1
        Remote.prefs(this).edit().putInt("onboarding_seen", version).apply()
        if (onboarding.visibility == View.VISIBLE) {
            onboarding.animate().alpha(0f).setDuration(250).withEndAction {
                onboarding.visibility = View.GONE
                onboarding.loadUrl("about:blank")
            }.start()
        }
        swipe.isEnabled = refreshAllowed(web.url)
        askNotificationPermission()
    }

    // ============================ به‌روزرسانی ============================

    private fun checkUpdate(cfg: JSONObject) {
        // A missing "update" object does nothing. Missing codes read as 0, so neither dialog
        // shows.
        val upd = cfg.optJSONObject("update") ?: return
        val minCode = upd.optInt("min_code", 0)
        val latestCode = upd.optInt("latest_code", 0)
        val urls = upd.optJSONObject("urls")
        // A missing "direct" entry gives an empty URL. The update button then does nothing,
        // through openStore.
        val url = urls?.optString("direct") ?: ""
        val msg = upd.optString("message").ifEmpty { getString(R.string.update_force) }
        val title = getString(R.string.update_title) + (upd.optString("latest_name").takeIf { it.isNotEmpty() }?.let { " $it" } ?: "")
        val prefs = Remote.prefs(this)
        // ۱۰ کد نسخهٔ همین ساخت است
        when {
            10 < minCode -> {
                val dialog = AlertDialog.Builder(this)
                    .setTitle(title).setMessage(msg).setCancelable(false)
                    .setPositiveButton(R.string.update_now, null)
                    .create()
                // The click listener is set after show, replacing the default one that would close
                // the dialog, so the forced dialog stays up after the button is pressed.
                dialog.setOnShowListener {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { openStore(url) }
                }
                dialog.show()
            }
            // For example, latest_code 12 with nothing dismissed prompts. "Later" stores 12, and
            // the prompt returns only when latest_code goes above 12.
            10 < latestCode && prefs.getInt("update_dismissed", 0) < latestCode -> {
                AlertDialog.Builder(this)
                    .setTitle(title).setMessage(msg)
                    .setPositiveButton(R.string.update_now) { _, _ -> openStore(url) }
                    .setNegativeButton(R.string.later) { _, _ ->
                        prefs.edit().putInt("update_dismissed", latestCode).apply()
                    }
                    .show()
            }
        }
    }

    private fun openStore(url: String) {
        if (url.isNotEmpty()) openExternal(url)
    }

    // ============================ اعلان‌ها ============================

    fun onToken(token: String, uid: String) {
        Notify.saveToken(this, token, uid)
        scheduleNotifications()
        if (splashGone && onboarding.visibility != View.VISIBLE) askNotificationPermission()
    }

    private fun scheduleNotifications() {
        val nc = config?.optJSONObject("notifications")
        // Notifications stop only when "enabled" is explicitly false. With no config section they
        // are scheduled every 15 minutes.
        if (nc != null && !nc.optBoolean("enabled", true)) {
            Notify.cancel(this)
            return
        }
        Notify.schedule(this, nc?.optInt("minutes", 15) ?: 15)
    }

    /**
     * Asks only on API 33 and later, only with a saved token, and only if not yet granted. The
     * flag is saved before the dialog, so the request happens at most once per install.
     */
    private fun askNotificationPermission() {
        if (Build.VERSION.SDK_INT < 33) return
        if (Notify.token(this) == null) return // بدون توکن، چیزی نداریم که ثبت کنیم
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) return
        val prefs = Remote.prefs(this)
        if (prefs.getBoolean("notif_asked", false)) return
        prefs.edit().putBoolean("notif_asked", true).apply()
        notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    // ============================ دکمه بازگشت ============================

    private fun onBack() {
        // While the intro is visible, back closes it instead of going back in the page.
        if (onboarding.visibility == View.VISIBLE) { finishOnboarding(); return }
        // The page can call preventDefault on the cancelable agh:back event. dispatchEvent then
        // returns false, the script yields 1 and native back handling stops.
        web.evaluateJavascript(
            "(function(){var e=new CustomEvent('agh:back',{cancelable:true});return window.dispatchEvent(e)?0:1})()"
        ) { result ->
            if (result == "1") return@evaluateJavascript // وب خودش رویداد بازگشت را مصرف کرد
            if (web.canGoBack()) {
                val list = web.copyBackForwardList()
                // goBack does not pass through route, so the bridge is matched to the previous
                // history entry first.
                bindBridge(web, list.getItemAtIndex(list.currentIndex - 1)?.url)
                web.goBack()
            } else {
                // A second press within 2000 ms exits. For example, presses at t and t+1500 exit,
                // but t+2500 only shows the toast again.
                val now = System.currentTimeMillis()
                if (now - lastBack < 2000L) finish()
                else {
                    lastBack = now
                    Toast.makeText(this, R.string.press_again, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
