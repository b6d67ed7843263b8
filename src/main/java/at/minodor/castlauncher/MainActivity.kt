/*
 * Hosts a full-screen web portal in a WebView and gives its pages native access through a
 * JavaScript bridge registered as AndroidBox. Startup first diverts to the lock or setup screen
 * when preferences require it. Otherwise it picks a base server: a saved local one, or the central
 * root while discovery runs in the background. It then starts background registration and a
 * config.json fetch, configures the WebView and loads the portal page for the stored customer
 * folder. portalRoot records the origin of each load, and the WebView client blocks navigation
 * outside it and injects the color scheme after every page. Stopping the activity blanks the page,
 * and resuming reloads it; key handling swallows system and shortcut keys and collects digits for
 * the admin code.
 */
package at.minodor.castlauncher

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import java.io.ByteArrayOutputStream
import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Lifecycle callbacks, the WebView clients, the JavaScript bridge and background coroutines all
 * share these fields; baseRoot in particular is rewritten from an IO thread by discovery while the
 * main thread reads it to build URLs.
 */
class MainActivity : Activity() {
    private lateinit var rootLayout: FrameLayout
    private lateinit var imgBackground: ImageView
    private lateinit var web: WebView
    /**
     * Holds the bridge object registered as AndroidBox; it is created once in onCreate and stays
     * null when onCreate leaves early for the lock or setup screen.
     */
    private var jsInterface: WebAppInterface? = null
    /**
     * Set in every onStop and cleared in onResume, so any return after the activity was fully
     * hidden reloads config and portal once; the first onResume after onCreate does not reload
     * because the flag starts false.
     */
    private var wasInBackground = false  // Track ob Activity im Hintergrund war
    /**
     * Set only when the admin code opens the admin screen, so the portal is rebuilt on return even
     * if the activity was never stopped.
     */
    private var shouldReloadOnResume = false  // Flag für Reload nach Navigation

    /**
     * Starting value of both roots; portal and config requests use it whenever no local server URL
     * is saved and discovery has not yet replaced baseRoot.
     */
    private val centralServer = "https://cast.example/"

    // baseRoot wird dynamisch gesetzt (lokal oder Zentral)
    private var baseRoot = centralServer
    /**
     * Captured by loadPortal right before loadUrl, so isPortalUrl compares against the origin
     * actually loaded; if discovery later changes baseRoot, navigation stays tied to the old
     * origin until the next loadPortal.
     */
    private var portalRoot = centralServer  // baseRoot as loadPortal last used it

    /**
     * Sent URL-encoded as the t query parameter of the portal and config.json URLs and passed on
     * to ConfigManager.
     */
    private val fixedToken = ""


    /**
     * The two redirects run before setContentView, so a locked or unfinished device never builds
     * the WebView, and finish followed by return stops the rest of onCreate. Discovery,
     * registration and the color fetch start before the views exist; their UI work is posted with
     * runOnUiThread from IO threads, so it is queued until onCreate has returned and web and
     * imgBackground are assigned.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // WICHTIG: Stelle sicher, dass alle Standard-Werte gesetzt sind (kritisch!)
        ensureDefaults(this)

        // Every preference this activity and its bridge use lives in this one private file, and
        // keys are read fresh on each use rather than cached, so a value written elsewhere takes
        // effect on the next read.
        val prefs = getSharedPreferences("castlauncher_prefs", Context.MODE_PRIVATE)

        // Prüfe, ob das Gerät gesperrt ist
        if (prefs.getBoolean("device_locked", false)) {
            // The lock flag is checked before setup, so a locked device goes to LockActivity even
            // if setup was never completed.
            startActivity(Intent(this, LockActivity::class.java))
            finish()
            return
        }

        // Erster Start: Setup, bis es abgeschlossen ist
        if (!prefs.getBoolean(SetupActivity.KEY_SETUP_COMPLETED, false)) {
            // SetupActivity remains the entry point on every launch until
            // SetupActivity.KEY_SETUP_COMPLETED is true in the preferences.
            startActivity(Intent(this, SetupActivity::class.java))
            finish()
            return
        }

        // Prüfe ob lokale Server-URL gespeichert ist, sonst Suche im Hintergrund starten
        val savedLocalServer = ServerDiscovery.getSavedLocalServer(this)
        if (savedLocalServer != null && savedLocalServer.isNotEmpty()) {
            baseRoot = savedLocalServer.trimEnd('/') + "/"
            android.util.Log.d("MainActivity", "Using LOCAL server: $baseRoot")
        } else {
            // Discovery runs asynchronously, so the first portal load below still uses the central
            // root; a server found later only affects URLs built afterwards.
            discoverLocalServer()
        }

        // Starte CommandService
        CommandService.start(this)

        // Registriere Gerät automatisch bei zentralem Server
        registerWithServer()

        // Lade Farben vom Server
        loadColorsFromServer()

        // Lade ColorScheme (vom Server oder Preset)
        val colorScheme = ColorScheme.getCurrent(this)

        // setContentView must come before the findViewById lookups below, which search the
        // inflated layout.
        setContentView(R.layout.activity_main)

        rootLayout  = findViewById(R.id.rootLayout)
        imgBackground = findViewById(R.id.imgBackground)
        web = findViewById(R.id.webView)

        // Setze Hintergrundfarbe (wird sichtbar bis Bild geladen ist)
        rootLayout.setBackgroundColor(colorScheme.background)
        // Painting the window's decor view as well keeps the scheme color behind everything, so no
        // default window color shows while the page or background image is still loading.
        window.decorView.setBackgroundColor(colorScheme.background)

        // Lade Hintergrundbild vom Server (falls vorhanden)
        loadBackgroundImage()

        enterFullscreen()

        // JavaScript and DOM storage are required for the portal and the AndroidBox bridge;
        // LOAD_DEFAULT lets the HTTP cache serve resources normally, while loadPortal still clears
        // the cache before each portal load.
        val settings = web.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT      // Nutze Cache normal
        // Lets the portal start media playback from script without a user gesture.
        settings.mediaPlaybackRequiresUserGesture = false

        // Enable Chrome DevTools debugging for WebView
        WebView.setWebContentsDebuggingEnabled(true)

        // JavaScript Interface für Raumnummer, App-Liste und App-Start
        jsInterface = WebAppInterface()
        // The interface is registered before initWebViewClient triggers the first load; WebView
        // exposes such objects to pages loaded after registration, so the portal can call
        // window.AndroidBox from its first page.
        web.addJavascriptInterface(jsInterface!!, "AndroidBox")

        // WebView Client einrichten und Portal laden
        initWebViewClient()
    }

    /**
     * The client is installed before loadPortal so the very first navigation already passes the
     * origin filter and gets the color injection; the config request is only launched here and may
     * finish after the page has loaded.
     */
    private fun initWebViewClient() {
         web.webChromeClient = WebChromeClient()

        // Lade Konfiguration vom Server
        loadConfigFromServer()

        web.webViewClient = object : WebViewClient() {
            // Returning true cancels the navigation and false lets the WebView load it; a null
            // request or URL counts as foreign and is blocked.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) = !isPortalUrl(request?.url?.toString())

            // Applies the same origin rule through the older callback signature.
            @Deprecated("Deprecated")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?) = !isPortalUrl(url)

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            }

            // Any TLS certificate error cancels the request, so a page whose certificate fails
            // validation is not shown.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                handler?.cancel()
            }

            // Runs after each finished page, including navigations inside the portal, because
            // every new document starts without the injected style tag.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Injiziere dynamische Farben in die WebApp
                injectColorScheme(view)
            }
        }

        loadPortal()
    }

    /**
     * The WebView, with its AndroidBox bridge, stays on the origin the portal was loaded from: a
     * link or redirect elsewhere is not loaded.
     */
    private fun isPortalUrl(url: String?): Boolean {
        val target = Uri.parse(url ?: return false)
        val portal = Uri.parse(portalRoot)
        return target.scheme == portal.scheme && target.host == portal.host && target.port == portal.port
    }

    /**
     * The customer folder is passed exactly as stored, without the kunden/ prefix that loadPortal
     * adds, and baseRoot is passed without its trailing slash.
     */
    private fun loadConfigFromServer() {
        val prefs = getSharedPreferences("castlauncher_prefs", Context.MODE_PRIVATE)
        val customerFolder = prefs.getString("customer_folder", "") ?: ""

        // ConfigManager.loadConfigFromServer ist suspend - Start im Main-Scope
        CoroutineScope(Dispatchers.Main).launch {
            // The coroutine starts on the main dispatcher; any thread switching is left to
            // ConfigManager.loadConfigFromServer, and nothing here waits for its outcome.
            ConfigManager.loadConfigFromServer(
                this@MainActivity,
                baseRoot.trimEnd('/'),
                customerFolder,
                fixedToken
            )
        }
    }

    /**
     * The null check is needed because the WebViewClient callbacks hand over a nullable view.
     */
    private fun injectColorScheme(webView: WebView?) {
        if (webView == null) return

        // Aktuelles ColorScheme als CSS-Variablen in die Seite schreiben
        val scheme = ColorScheme.getCurrent(this)

        // Kotlin fills in the ${...} colors before the script reaches the page, and the inner
        // backtick string is a JavaScript template literal holding the CSS. The old tag is removed
        // by id so repeated injections replace rather than stack, and --line reuses the card
        // color. Appending at the end of head with !important lets these values override the
        // page's own root variables.
        val css = """
            (function() {
                // Entferne vorheriges injiziertes Style-Tag falls vorhanden
                const oldStyle = document.getElementById('injected-color-scheme');
                if (oldStyle) {
                    oldStyle.remove();
                }

                // Erstelle neues Style-Tag mit höherer Priorität
                const style = document.createElement('style');
                style.id = 'injected-color-scheme';
                style.textContent = `
                    :root {
                        --bg: ${scheme.background.toHexColor()} !important;
                        --fg: ${scheme.foreground.toHexColor()} !important;
                        --muted: ${scheme.muted.toHexColor()} !important;
                        --card: ${scheme.card.toHexColor()} !important;
                        --line: ${scheme.card.toHexColor()} !important;
                        --accent: ${scheme.accent.toHexColor()} !important;

                        /* Alte Variablennamen (falls verwendet) */
                        --color-background: ${scheme.background.toHexColor()} !important;
                        --color-foreground: ${scheme.foreground.toHexColor()} !important;
                        --color-muted: ${scheme.muted.toHexColor()} !important;
                        --color-card: ${scheme.card.toHexColor()} !important;
                        --color-accent: ${scheme.accent.toHexColor()} !important;
                    }
                `;

                // Füge Style-Tag am Ende des <head> ein (höhere Priorität)
                document.head.appendChild(style);

                console.log('ColorScheme injected on:', window.location.pathname, '- Theme:', '${scheme.name}');
            })();
        """.trimIndent()

        // Runs in whichever document is currently loaded; the null callback discards the script's
        // return value.
        webView.evaluateJavascript(css, null)
    }

    /**
     * Drops the alpha byte and formats the remaining 24 bits as six uppercase hex digits;
     * 0xFF1A2B3C, negative as an Int, masks to 0x1A2B3C and gives #1A2B3C, so any transparency in
     * the color is lost.
     */
    private fun Int.toHexColor(): String {
        return String.format("#%06X", 0xFFFFFF and this)
    }

    /**
     * Builds the portal URL from the current baseRoot and customer folder, records that origin in
     * portalRoot, and loads the page with cache and history cleared.
     */
    private fun loadPortal() {
        // Lade Kunden-Ordner aus Preferences
        val prefs = getSharedPreferences("castlauncher_prefs", Context.MODE_PRIVATE)
        // A stored value of " /hotel1/ " is first trimmed of whitespace and then of slashes at
        // both ends, giving hotel1; a missing value yields an empty string.
        var customerFolder = prefs.getString("customer_folder", "")?.trim()?.trim('/') ?: ""

        // Ergänze "kunden/" Prefix falls nicht vorhanden
        if (customerFolder.isNotEmpty() && !customerFolder.equals("default", true)) {
            // hotel1 becomes kunden/hotel1 while kunden/hotel1 is left alone; an empty folder, or
            // default in any letter case, is never prefixed and later selects the root index page.
            if (!customerFolder.startsWith("kunden/")) {
                customerFolder = "kunden/$customerFolder"
            }
        }

        // Encoding keeps characters in the token from breaking the query string.
        val token = URLEncoder.encode(fixedToken, "UTF-8")
        // Updated before loadUrl so the origin filter already accepts the new root for this load
        // and for its same-origin redirects.
        portalRoot = baseRoot

        // Timestamp-Parameter um WebView-Cache zu umgehen
        val timestamp = System.currentTimeMillis()

        // URL mit Kunden-Ordner aufbauen
        val url = when {
            customerFolder.isNotEmpty() && !customerFolder.equals("default", true) -> {
                // Mit Kunden-Ordner (nicht "default")
                "${baseRoot}${customerFolder}/index.html?t=${token}&_=${timestamp}"
            }
            else -> {
                // Root
                "${baseRoot}index.html?t=${token}&_=${timestamp}"
            }
        }

        android.util.Log.d("MainActivity", "Loading portal: $url")

        // WebView ist bereits initialisiert - nur URL laden
        try {
            web.settings.javaScriptEnabled = true
            web.settings.domStorageEnabled = true
            // Cache beim Laden leeren
            web.clearCache(true)
            // Clearing the history makes this load the bottom of the back stack, so Back cannot
            // return to pages from an earlier portal load.
            web.clearHistory()
            web.loadUrl(url)
            android.util.Log.d("MainActivity", "Portal loading initiated")
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Error loading portal", e)
            // Any exception from the WebView calls above hands control to recreateWebView, which
            // builds a fresh WebView and calls loadPortal again after a short delay.
            recreateWebView()
        }
    }

    /**
     * Recreate WebView when it becomes stuck or corrupted
     */
    private fun recreateWebView() {
        // Tears down the current WebView and builds a replacement with the same clients but with
        // the HTTP cache disabled. setContentView then replaces the whole layout with the bare
        // WebView, so the root layout and the background ImageView are no longer on screen
        // afterwards.
        try {
            android.util.Log.d("MainActivity", "Recreating WebView - resetting to clean state")

            // Remove old WebView
            val parent = web.parent
            // The view is detached from its parent before destroy, which WebView expects to be
            // called only after removal from the view hierarchy.
            if (parent is android.view.ViewGroup) {
                parent.removeView(web)
            }
            web.stopLoading()
            web.destroy()

            // Create new WebView
            web = WebView(this)
            // Verwende ColorScheme Hintergrundfarbe
            val scheme = ColorScheme.getCurrent(this)
            web.setBackgroundColor(scheme.background)

            // Setup WebView settings
            val settings = web.settings
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            // Unlike the onCreate setup, the replacement bypasses the HTTP cache entirely.
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            settings.mediaPlaybackRequiresUserGesture = false

            // Clear caches for clean state
            web.clearCache(true)

            // Enable debugging
            WebView.setWebContentsDebuggingEnabled(true)

            // Set up client and chrome client
            web.webViewClient = object : WebViewClient() {
                // The replacement gets the same origin filter, TLS cancellation and color
                // injection as the client set in initWebViewClient.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) = !isPortalUrl(request?.url?.toString())
                @Deprecated("Deprecated")
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?) = !isPortalUrl(url)
                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {}
                override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {}
                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    handler?.cancel()
                }
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    injectColorScheme(view)
                }
            }
            web.webChromeClient = WebChromeClient()

            // Replace WebView in layout
            setContentView(web)

            // The portal load is posted 300 ms later on the new view's queue, so it runs after
            // setContentView has attached the view rather than inside this try block.
            android.util.Log.d("MainActivity", "WebView recreated successfully, loading portal")
            // Small delay to ensure Activity is fully ready
            web.postDelayed({ loadPortal() }, 300)

        } catch (e: Exception) {
            // If recreation itself throws, the activity finishes and starts a new instance with
            // its own launch intent, whose onCreate runs the whole startup again.
            android.util.Log.e("MainActivity", "Critical error: Failed to recreate WebView", e)
            // Last resort: finish activity and restart
            finish()
            startActivity(intent)
        }
    }

    /**
     * When an intent reaches the running instance, the portal is reloaded from its start page and
     * the system bars are hidden again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        loadPortal()
        enterFullscreen()
    }

    // ---- App-Handling ----
    private fun launchPackage(pkg: String) {
        // Tries the regular launch intent, then the leanback one; if both are missing, one
        // specific package gets an explicit component fallback, and any other package gets a
        // not-found toast. Exceptions from the lookups or from startActivity end in an error toast
        // instead of propagating to the caller.
        try {
            val pm = packageManager

            // TV apps often have only a LEANBACK_LAUNCHER entry
            var intent = pm.getLaunchIntentForPackage(pkg) ?: pm.getLeanbackLaunchIntentForPackage(pkg)

            if (intent != null) {
                startActivity(intent)
                return
            }

            // Fallback: iptv.tv.player - direkt auf dreamepg Activity
            if (pkg == "de.cyberdream.iptv.tv.player") {
                // startActivity throws ActivityNotFoundException when that component is absent;
                // the catch then falls through to the not-found toast below.
                try {
                    intent = Intent().apply {
                        setClassName("de.cyberdream.iptv.tv.player", "de.cyberdream.dreamepg.MainActivityTV")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    startActivity(intent)
                    return
                } catch (e: Exception) {
                    // dreamepg nicht installiert
                }
            }

            Toast.makeText(this, "App nicht gefunden: $pkg", Toast.LENGTH_SHORT).show()

        } catch (e: Exception) {
            Toast.makeText(this, "Fehler: $pkg", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns a JSON array of objects with label and package. Leanback activities are collected
     * first, so a package listed in both categories keeps its leanback label; seen keeps each
     * package to one entry, and this app's own package is skipped. Icons are not included.
     */
    private fun getLaunchableAppsJson(): String {
        val pm = packageManager
        val arr = JSONArray()
        val seen = HashSet<String>()

        // Lade versteckte Apps aus SharedPreferences, oder verwende Standard-Liste
        val prefs = getSharedPreferences("castlauncher_prefs", Context.MODE_PRIVATE)
        // A stored set is used even when empty; the default list applies only when the key was
        // never written, and the elvis operator guards the nullable platform return.
        val hiddenApps = prefs.getStringSet("hidden_apps", DEFAULT_HIDDEN_APPS) ?: DEFAULT_HIDDEN_APPS

        fun addCategory(cat: String) {
            val intent = Intent(Intent.ACTION_MAIN, null).apply { this.addCategory(cat) }
            for (ri in pm.queryIntentActivities(intent, 0)) {
                val pkg = ri.activityInfo.packageName ?: continue
                if (pkg == packageName) continue
                // seen.add runs before the hidden check, so a hidden package is still recorded and
                // is skipped again without a lookup in the second category.
                if (!seen.add(pkg)) continue
                // Zeige nur nicht-versteckte Apps
                if (hiddenApps.contains(pkg)) continue
                arr.put(JSONObject().apply {
                    // The package name stands in as the label whenever loadLabel yields null.
                    put("label", ri.loadLabel(pm)?.toString() ?: pkg)
                    put("package", pkg)
                    // Icon wird separat geladen via getAppIconBase64()
                })
            }
        }

        addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
        addCategory(Intent.CATEGORY_LAUNCHER)

        return arr.toString()
    }

    /**
     * Konvertiert Drawable zu Bitmap
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        // A BitmapDrawable's own bitmap is returned as is, not copied. Other drawables are drawn
        // onto a new ARGB_8888 bitmap at their intrinsic size, and a size of -1, as a
        // ColorDrawable reports, becomes 128, so such a drawable renders at 128 by 128.
        if (drawable is BitmapDrawable) {
            return drawable.bitmap
        }

        val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 128
        val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 128

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Bounds must be set before drawing; a drawable with empty bounds draws nothing onto the
        // canvas.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    // ---- Fullscreen ----
    private fun enterFullscreen() {
        // IMMERSIVE_STICKY combined with FULLSCREEN and HIDE_NAVIGATION hides the status and
        // navigation bars, and a swipe shows them only briefly; because the system can clear these
        // flags, the method is also called from onResume and onNewIntent.
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    /**
     * super runs first, then the bars and kiosk state, then the optional reload, and only then the
     * WebView resume that undoes onPause. A reload happens when another screen set needs_reload,
     * the admin code was used, or the activity had been stopped; since onStop blanked the page,
     * that reload is what brings the portal back.
     */
    override fun onResume() {
        super.onResume()
        enterFullscreen()

        // Apply Kiosk Mode
        KioskManager.applyKioskMode(this)

        // Start Lock Task if pending
        KioskManager.startLockTaskIfPending(this)

        val prefs = getSharedPreferences("castlauncher_prefs", Context.MODE_PRIVATE)

        // Prüfe ob Reload nötig ist (nach TvSettings/AdminPanel Navigation)
        val needsReload = prefs.getBoolean("needs_reload", false)

        if (needsReload || shouldReloadOnResume || wasInBackground) {
            // All three triggers are cleared before reloading, so one return causes one reload
            // even when several were set.
            prefs.edit().putBoolean("needs_reload", false).apply()
            shouldReloadOnResume = false
            wasInBackground = false

            // Config neu laden (für Menü-Einträge)
            loadConfigFromServer()

            // Portal neu laden (für Video-Seite)
            loadPortal()
        }

        // Resume WebView
        web.onResume()
        // resumeTimers pairs with pauseTimers in onPause; those timers are global to the process
        // and cover every WebView in the app.
        web.resumeTimers()
    }

    override fun onPause() {
        super.onPause()
        web.onPause()
        web.pauseTimers()
    }

    override fun onStop() {
        super.onStop()
        // Each stop marks the activity as backgrounded and swaps in about:blank, which unloads the
        // portal's scripts and any playing media while hidden; onResume then loads the real portal
        // again.
        wasInBackground = true

        // Seite entladen, solange die Activity nicht sichtbar ist
        web.loadUrl("about:blank")
    }

    /**
     * When onCreate left early for the lock or setup screen, the activity goes straight to
     * onDestroy and web was never assigned; reading it throws
     * UninitializedPropertyAccessException, which the catch absorbs so super.onDestroy still runs.
     */
    override fun onDestroy() {
        try {
            // WebView-Lifecycle aufräumen
            web.stopLoading()
            web.loadUrl("about:blank")  // Clear DOM
            web.clearHistory()
            web.clearCache(true)         // Clear all caches (images, scripts, HTML)
            web.removeAllViews()         // Remove all child views (popups, dialogs, etc.)
            // destroy comes last, after the page, history and caches are cleared, because no
            // WebView call is valid after it.
            web.destroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    // Zurück-Taste navigiert nur innerhalb der Website, die MainActivity wird nie verlassen
    override fun onBackPressed() {
        // Whatever home_disabled holds, Back only steps back through WebView history and never
        // calls super, so it never finishes the activity; on the first page of the history it does
        // nothing.
        val prefs = getSharedPreferences("castlauncher_prefs", Context.MODE_PRIVATE)
        val homeDisabled = prefs.getBoolean("home_disabled", false)

        if (homeDisabled) {
            // Im Menü/TV: nur Website zurück
            if (web.canGoBack()) web.goBack()
            // Nicht zum Launcher gehen - Nutzer bleibt in MainActivity!
        } else {
            // Außerhalb Menü: Website zurück
            if (web.canGoBack()) web.goBack()
        }
    }

    // Fange TV-Remote Tasten ab
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Zifferntasten für Admin-Code (nur erster Tastendruck)
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            // Digit key-downs are consumed here, before the WebView or onKeyDown can see them;
            // repeats and key-ups of digits fall through to the checks below and then to super.
            val number = when (event.keyCode) {
                KeyEvent.KEYCODE_0 -> 0
                KeyEvent.KEYCODE_1 -> 1
                KeyEvent.KEYCODE_2 -> 2
                KeyEvent.KEYCODE_3 -> 3
                KeyEvent.KEYCODE_4 -> 4
                KeyEvent.KEYCODE_5 -> 5
                KeyEvent.KEYCODE_6 -> 6
                KeyEvent.KEYCODE_7 -> 7
                KeyEvent.KEYCODE_8 -> 8
                KeyEvent.KEYCODE_9 -> 9
                else -> -1
            }
            if (number >= 0) {
                handleAdminNumberKey(number)
                return true
            }
        }

        // Störende Tasten blockieren
        when (event.keyCode) {
            // These keys are swallowed for both key-down and key-up, regardless of any preference.
            KeyEvent.KEYCODE_HOME,
            KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_SETTINGS,
            KeyEvent.KEYCODE_APP_SWITCH -> return true
        }

        // Sprachassistent blockieren (falls deaktiviert)
        val prefs = getSharedPreferences("castlauncher_prefs", Context.MODE_PRIVATE)
        // Defaults to true, so search and assistant keys stay blocked unless the preference was
        // explicitly written as false.
        if (prefs.getBoolean("voice_control_disabled", true)) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_SEARCH,
                KeyEvent.KEYCODE_VOICE_ASSIST,
                KeyEvent.KEYCODE_ASSIST -> return true
            }
        }

        // Versteckte Apps auf Fernbedienung blockieren
        val hiddenApps = prefs.getStringSet("hidden_apps", DEFAULT_HIDDEN_APPS) ?: DEFAULT_HIDDEN_APPS
        // An empty hidden set disables both blocks below; with at least one hidden package, F1 to
        // F4 and the colored program keys are always swallowed.
        if (hiddenApps.isNotEmpty()) {
            // App-Shortcut Tasten (F1-F4 und Farbtasten)
            when (event.keyCode) {
                KeyEvent.KEYCODE_F1,
                KeyEvent.KEYCODE_F2,
                KeyEvent.KEYCODE_F3,
                KeyEvent.KEYCODE_F4,
                KeyEvent.KEYCODE_PROG_RED,
                KeyEvent.KEYCODE_PROG_GREEN,
                KeyEvent.KEYCODE_PROG_YELLOW,
                KeyEvent.KEYCODE_PROG_BLUE -> {
                    android.util.Log.d("MainActivity", "App shortcut button blocked: ${event.keyCode}")
                    return true
                }
            }

            // Streaming-Tasten nur blockieren, wenn die jeweilige App versteckt ist
            when (event.keyCode) {
                // Each group of numeric key codes is swallowed only if some hidden package name
                // contains the substring tested in that branch; if the hidden set holds just one
                // package whose name contains none of the four substrings, all nine codes reach
                // super while F1 to F4 are still swallowed.
                262, 264, 265 -> {
                    if (hiddenApps.any { it.contains("netflix") }) {
                        android.util.Log.d("MainActivity", "Netflix button blocked: ${event.keyCode}")
                        return true
                    }
                }
                263, 266 -> {
                    if (hiddenApps.any { it.contains("youtube") }) {
                        android.util.Log.d("MainActivity", "YouTube button blocked: ${event.keyCode}")
                        return true
                    }
                }
                267, 268 -> {
                    if (hiddenApps.any { it.contains("amazon") }) {
                        android.util.Log.d("MainActivity", "Prime Video button blocked: ${event.keyCode}")
                        return true
                    }
                }
                269, 270 -> {
                    if (hiddenApps.any { it.contains("disney") }) {
                        android.util.Log.d("MainActivity", "Disney+ button blocked: ${event.keyCode}")
                        return true
                    }
                }
            }
        }

        // Every key not consumed above goes through normal dispatch, which delivers it to the
        // focused view, such as the WebView, and to onKeyDown.
        return super.dispatchKeyEvent(event)
    }

    /**
     * Admin-Zahlencode (nur Zifferntasten)
     * Sequence: 9261
     */
    private var adminNumberBuffer = ""
    /**
     * The handler runs on the main looper, the same thread key events arrive on, so the reset
     * runnable and handleAdminNumberKey never touch adminNumberBuffer at the same time.
     */
    private val adminNumberHandler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Holds the currently scheduled reset so the next digit can cancel it before scheduling a new
     * one.
     */
    private var adminNumberRunnable: Runnable? = null

    /**
     * KioskManager is asked first and can swallow any key; repeated presses and null events go
     * straight to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        // Check Kiosk Mode (blocks HOME, APP_SWITCH, etc when enabled)
        if (KioskManager.shouldBlockKey(this, keyCode)) {
            android.util.Log.d("MainActivity", "Key blocked by Kiosk Mode: $keyCode")
            return true
        }

        if (event == null || event.repeatCount != 0) return super.onKeyDown(keyCode, event)

        // Number keys for admin sequence (0-9)
        val keyNumber = when (keyCode) {
            KeyEvent.KEYCODE_0 -> 0
            KeyEvent.KEYCODE_1 -> 1
            KeyEvent.KEYCODE_2 -> 2
            KeyEvent.KEYCODE_3 -> 3
            KeyEvent.KEYCODE_4 -> 4
            KeyEvent.KEYCODE_5 -> 5
            KeyEvent.KEYCODE_6 -> 6
            KeyEvent.KEYCODE_7 -> 7
            KeyEvent.KEYCODE_8 -> 8
            KeyEvent.KEYCODE_9 -> 9
            else -> -1
        }

        if (keyNumber >= 0) {
            handleAdminNumberKey(keyNumber)
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Handle admin number sequence (9261 only, no dpad)
     * Hint: "Drücken Sie Taste 9 dann 2 dann 6 dann 1"
     */
    private fun handleAdminNumberKey(number: Int) {
        // Only the last four digits count, so a digit pressed before the code does not spoil it
        adminNumberBuffer = (adminNumberBuffer + number).takeLast(4)

        // The buffer is a sliding window of the last four digits: pressing 1, 2, 3, 4, 5 leaves
        // 2345, so the code is recognized as soon as its digits are the latest four presses,
        // whatever came before. Only the buffer length is logged, never the digits.
        android.util.Log.d("MainActivity", "handleAdminNumberKey: buffer length ${adminNumberBuffer.length}")

        // Check if admin code matches
        if (adminNumberBuffer == "9261") {
            // On a match the buffer is emptied and the pending reset cancelled, and
            // shouldReloadOnResume makes onResume rebuild the portal when the admin screen closes.
            android.util.Log.d("MainActivity", "Admin code detected! Opening AdminActivity...")
            adminNumberBuffer = ""
            adminNumberRunnable?.let { adminNumberHandler.removeCallbacks(it) }
            shouldReloadOnResume = true
            startActivity(android.content.Intent(this, AdminActivity::class.java))
            return
        }

        // Reset buffer after 3 seconds of inactivity
        adminNumberRunnable?.let { adminNumberHandler.removeCallbacks(it) }
        // Each digit replaces the pending reset, so the buffer empties 3 seconds after the most
        // recent press and consecutive digits of the code must each follow within 3 seconds.
        adminNumberRunnable = Runnable { adminNumberBuffer = "" }
        adminNumberHandler.postDelayed(adminNumberRunnable!!, 3000)
    }

    /**
     * Registriert das Gerät beim zentralen Server
     * Wird automatisch beim App-Start ausgeführt
     */
    private fun registerWithServer() {
        // Calls RoomRegistration.register on an IO thread and only logs success; a failure
        // produces no output here, and nothing waits for the result.
        CoroutineScope(Dispatchers.IO).launch {
            val success = RoomRegistration.register(this@MainActivity)
            if (success) {
                android.util.Log.d("MainActivity", "Room registration successful")
            }
        }
    }

    /**
     * Lädt Farben, Hintergrundbild und Settings vom Server (Background thread)
     * Wird automatisch beim App-Start ausgeführt
     */
    private fun loadColorsFromServer() {
        // Fetches the customer's config.json from the current baseRoot on an IO thread and copies
        // its colors, background image URL and kiosk flag into preferences, posting UI updates
        // back with runOnUiThread. Network, HTTP and JSON errors are caught and logged, and the
        // connection is disconnected in finally on every path.
        CoroutineScope(Dispatchers.IO).launch {
            var connection: java.net.HttpURLConnection? = null
            try {
                val prefs = getSharedPreferences("castlauncher_prefs", Context.MODE_PRIVATE)
                // Unlike loadPortal, a missing folder defaults to demo here, and any kunden/
                // prefix is removed because the URL below adds it back; stored values
                // kunden/hotel1 and hotel1 both request kunden/hotel1/config.json.
                val customerFolder = prefs.getString("customer_folder", "demo") ?: "demo"
                val folder = if (customerFolder.startsWith("kunden/")) {
                    customerFolder.removePrefix("kunden/")
                } else {
                    customerFolder
                }

                // Lade config.json vom Server
                val configUrl = "${baseRoot}kunden/$folder/config.json?t=${URLEncoder.encode(fixedToken, "UTF-8")}"
                android.util.Log.d("MainActivity", "Loading colors from: $configUrl")

                val url = java.net.URL(configUrl)
                connection = url.openConnection() as java.net.HttpURLConnection
                // Connect and read timeouts of 5 seconds keep an unreachable server from holding
                // the IO thread indefinitely.
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.requestMethod = "GET"

                // Any status other than 200 leaves the stored colors, image URL and kiosk setting
                // unchanged and logs nothing.
                if (connection.responseCode == java.net.HttpURLConnection.HTTP_OK) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(response)

                    // Lade Farben
                    if (json.has("colors")) {
                        val colors = json.getJSONObject("colors")
                        prefs.edit().apply {
                            // optString turns each missing color key into an empty string, so
                            // every color key is overwritten on a successful fetch even when the
                            // server omits it, and the update time is refreshed too.
                            putString("server_color_background", colors.optString("background", ""))
                            putString("server_color_foreground", colors.optString("foreground", ""))
                            putString("server_color_muted", colors.optString("muted", ""))
                            putString("server_color_card", colors.optString("card", ""))
                            putString("server_color_accent", colors.optString("accent", ""))
                            putString("server_color_clock", colors.optString("clockColor", ""))
                            putLong("server_colors_updated", System.currentTimeMillis())
                            apply()
                        }
                        android.util.Log.d("MainActivity", "Colors loaded successfully from server")

                        // Update UI mit neuen Farben
                        runOnUiThread {
                            // Posted to the main thread because the WebView and window may only be
                            // changed there.
                            applyServerColorsToUI()
                        }
                    }

                    // Lade Hintergrundbild - speichere in Preferences und lade mit Glide
                    var backgroundImageUrl: String? = null

                    // Versuche zuerst das neue backgroundImage Feld
                    if (json.has("backgroundImage")) {
                        // backgroundImage is taken as a complete URL; only the general.logoPath
                        // fallback is resolved against baseRoot and the folder, so logoPath
                        // img/logo.png becomes <baseRoot>kunden/hotel1/img/logo.png.
                        backgroundImageUrl = json.getString("backgroundImage")
                    }
                    // Fallback: Altes logoPath Feld von general
                    else if (json.has("general")) {
                        val general = json.getJSONObject("general")
                        if (general.has("logoPath")) {
                            val logoPath = general.getString("logoPath")
                            // Konvertiere relativen Pfad zu vollständiger URL
                            backgroundImageUrl = "${baseRoot}kunden/$folder/$logoPath"
                        }
                    }

                    // A blank or absent value writes nothing, so a previously saved image URL
                    // stays in preferences and keeps being loaded.
                    if (!backgroundImageUrl.isNullOrBlank()) {
                        prefs.edit().putString("server_background_image", backgroundImageUrl).apply()
                        android.util.Log.d("MainActivity", "Background/Logo image URL: $backgroundImageUrl")

                        // Lade Bild mit Glide im Main Thread
                        runOnUiThread {
                            loadBackgroundImage()
                        }
                    }

                    // Lade Settings (Kiosk Mode)
                    if (json.has("settings")) {
                        // The kiosk flag is stored whenever a settings object exists, defaulting
                        // to false when kioskModeEnabled is absent; it is applied at once only
                        // when true, and a false value takes effect wherever KioskManager reads it
                        // next.
                        val settings = json.getJSONObject("settings")
                        val kioskModeEnabled = settings.optBoolean("kioskModeEnabled", false)
                        KioskManager.setEnabled(this@MainActivity, kioskModeEnabled)
                        android.util.Log.d("MainActivity", "Kiosk mode ${if (kioskModeEnabled) "enabled" else "disabled"}")

                        // Apply Kiosk Mode if enabled
                        if (kioskModeEnabled) {
                            runOnUiThread {
                                KioskManager.applyKioskMode(this@MainActivity)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("MainActivity", "Failed to load colors from server", e)
            } finally {
                connection?.disconnect()
            }
        }
    }

    /**
     * Suche lokalen Server im Hintergrund
     * Startet, wenn noch kein lokaler Server gespeichert ist
     * Aktualisiert baseRoot direkt, neu laden nicht nötig
     */
    private fun discoverLocalServer() {
        // Runs ServerDiscovery on an IO thread. Only a result typed local is saved and written
        // into baseRoot, after which config.json is fetched again from the new root; the loaded
        // portal and portalRoot stay as they are until the next loadPortal. A thrown error leaves
        // baseRoot unchanged.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                android.util.Log.d("MainActivity", "Starting auto-discovery for local server...")
                val result = ServerDiscovery.discoverServer(this@MainActivity)

                if (result.serverType == "local") {
                    android.util.Log.i("MainActivity", "Local server found: ${result.serverUrl}")

                    // Speichere lokale Server-URL
                    ServerDiscovery.setLocalServer(this@MainActivity, result.serverUrl)

                    // Aktualisiere baseRoot direkt (neu laden nicht nötig)
                    baseRoot = result.serverUrl.trimEnd('/') + "/"

                    // Lade Farben vom neuen Server
                    runOnUiThread {
                        Toast.makeText(
                            this@MainActivity,
                            "Lokaler Server gefunden",
                            Toast.LENGTH_SHORT
                        ).show()
                        loadColorsFromServer()  // Reload mit neuem Server
                    }
                } else {
                    android.util.Log.d("MainActivity", "No local server found, using central: ${result.serverUrl}")
                    // Nutze Zentral-Server wie gewohnt
                }
            } catch (e: Exception) {
                android.util.Log.e("MainActivity", "Server discovery failed", e)
                // Fallback: Verwende Zentral-Server
            }
        }
    }

    /**
     * Lädt das Hintergrundbild mit Glide
     */
    private fun loadBackgroundImage() {
        // Loads the image URL saved by loadColorsFromServer into imgBackground. When it arrives,
        // the WebView background is made transparent so the image can show behind the page; with
        // no URL, on failure, or when Glide clears the target, the image view is hidden.
        try {
            val prefs = getSharedPreferences("castlauncher_prefs", Context.MODE_PRIVATE)
            val backgroundImageUrl = prefs.getString("server_background_image", null)

            if (!backgroundImageUrl.isNullOrBlank()) {
                android.util.Log.d("MainActivity", "Loading background image: $backgroundImageUrl")

                // Glide.with(this) ties the request to this activity's lifecycle, so Glide clears
                // the target when the activity is destroyed, which onLoadCleared handles.
                Glide.with(this)
                    .load(backgroundImageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(object : CustomTarget<android.graphics.drawable.Drawable>() {
                        override fun onResourceReady(resource: android.graphics.drawable.Drawable, transition: Transition<in android.graphics.drawable.Drawable>?) {
                            imgBackground.setImageDrawable(resource)
                            imgBackground.visibility = android.view.View.VISIBLE
                            web.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                            android.util.Log.d("MainActivity", "Background image loaded successfully")
                        }

                        override fun onLoadCleared(placeholder: android.graphics.drawable.Drawable?) {
                            imgBackground.visibility = android.view.View.GONE
                        }

                        override fun onLoadFailed(errorDrawable: android.graphics.drawable.Drawable?) {
                            android.util.Log.e("MainActivity", "Failed to load background image")
                            imgBackground.visibility = android.view.View.GONE
                        }
                    })
            } else {
                imgBackground.visibility = android.view.View.GONE
            }
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Error loading background image", e)
            imgBackground.visibility = android.view.View.GONE
        }
    }

    /**
     * Aktualisiert die UI mit den neuen Server-Farben
     */
    private fun applyServerColorsToUI() {
        // Pages already loaded keep the CSS injected at their last onPageFinished; the new colors
        // reach the page content only on its next load.
        try {
            val colorScheme = ColorScheme.getCurrent(this)

            // Aktualisiere nur die Hintergrundfarbe (Bild wird separat von Glide geladen)
            web.setBackgroundColor(colorScheme.background)
            window.decorView.setBackgroundColor(colorScheme.background)

            android.util.Log.d("MainActivity", "UI updated with server colors")
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Failed to apply server colors to UI", e)
        }
    }

    // JavaScript Interface für Raumnummer, App-Liste und App-Start
    inner class WebAppInterface {
        @JavascriptInterface fun getDeviceName(): String {
            // Lade Device Name vom Server (server_device_name ist Quelle der Wahrheit)
            val prefs = getSharedPreferences("castlauncher_prefs", Context.MODE_PRIVATE)
            val serverDeviceName = prefs.getString("server_device_name", "") ?: ""

            if (serverDeviceName.isNotEmpty()) {
                return serverDeviceName
            }

            // Fallback: System DEVICE_NAME oder Modell
            return Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME)
                ?: Build.MODEL
                ?: ""
        }
        @JavascriptInterface fun getLocalServerUrl(): String {
            // Gibt lokale Server-URL zurück (falls vorhanden)
            return ServerDiscovery.getSavedLocalServer(this@MainActivity) ?: ""
        }

        @JavascriptInterface fun getRegistrationDebugInfo(): String {
            // Debug-Info für Zimmerzuweisung (manuelle Zuordnung im Webpanel)
            val prefs = getSharedPreferences("castlauncher_prefs", Context.MODE_PRIVATE)
            val deviceName = Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME)
                ?: Build.MODEL
                ?: ""

            // A new object is built on each call; registrationMode is always manual, and serverUrl
            // falls back to a fixed default when registration_server is unset.
            return JSONObject().apply {
                put("deviceName", deviceName)
                put("model", Build.MODEL)
                put("customerFolder", prefs.getString("customer_folder", "demo") ?: "demo")
                put("serverUrl", prefs.getString("registration_server", "https://cast.example") ?: "https://cast.example")
                put("registrationMode", "manual")
                put("note", "Geräte werden automatisch erkannt, Zimmer-Zuordnung erfolgt manuell im Webpanel")
            }.toString()
        }

        @JavascriptInterface fun triggerRegistration(): String {
            // Erzwingt Registrierung beim Server
            CoroutineScope(Dispatchers.IO).launch {
                // The bridge call returns a fixed message immediately; the actual outcome appears
                // later as a long toast once registration finishes on an IO thread.
                val success = RoomRegistration.register(this@MainActivity)
                runOnUiThread {
                    val msg = if (success) "✅ Registrierung erfolgreich!" else "❌ Registrierung fehlgeschlagen! Logcat prüfen."
                    Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
                }
            }
            return "Registration triggered - check logcat"
        }

        @JavascriptInterface fun openApp(pkgName: String) { launchPackage(pkgName) }
        /**
         * Follows the same rules as getLaunchableAppsJson: leanback first, one entry per package,
         * own and hidden packages left out. Each category is guarded separately, though, so a
         * failure in one still returns the other's entries, and an outer failure returns an empty
         * JSON array.
         */
        @JavascriptInterface fun getInstalledApps(): String {
            try {
                val pm = packageManager
                val arr = JSONArray()
                val seen = HashSet<String>()
                val prefs = getSharedPreferences("castlauncher_prefs", Context.MODE_PRIVATE)
                val hiddenApps = prefs.getStringSet("hidden_apps", DEFAULT_HIDDEN_APPS) ?: DEFAULT_HIDDEN_APPS

                fun addCategory(cat: String) {
                    try {
                        val intent = Intent(Intent.ACTION_MAIN, null).apply { this.addCategory(cat) }
                        val resolveInfos = pm.queryIntentActivities(intent, 0)
                        for (ri in resolveInfos) {
                            val activityInfo = ri.activityInfo
                            if (activityInfo != null) {
                                val pkg = activityInfo.packageName ?: continue
                                if (pkg == packageName) continue  // Verhindere eigene App
                                if (!seen.add(pkg)) continue       // Verhindere Duplikate
                                // Zeige nur nicht-versteckte Apps
                                if (hiddenApps.contains(pkg)) continue

                                arr.put(JSONObject().apply {
                                    put("label", ri.loadLabel(pm)?.toString() ?: pkg)
                                    put("package", pkg)
                                })
                            }
                        }
                    } catch (e: Exception) {
                        android.util.Log.e("MainActivity", "Error in addCategory($cat)", e)
                    }
                }

                // Sammle von beiden Kategorien
                addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                addCategory(Intent.CATEGORY_LAUNCHER)

                val result = arr.toString()
                android.util.Log.d("MainActivity", "getInstalledApps: ${result.length} chars, ${arr.length()} apps")
                return result
            } catch (e: Exception) {
                android.util.Log.e("MainActivity", "getInstalledApps error: ${e.message}", e)
                return "[]"
            }
        }
        /**
         * Looks up the app icon, converts it with drawableToBitmap and returns it as a PNG in
         * Base64 without line breaks. An unknown package makes getApplicationInfo throw
         * NameNotFoundException, which, like any other error, yields an empty string.
         */
        @JavascriptInterface fun getAppIconBase64(pkgName: String): String {
            return try {
                val pm = packageManager
                val appInfo = pm.getApplicationInfo(pkgName, 0)
                val drawable = pm.getApplicationIcon(appInfo)

                // Konvertiere Drawable zu Bitmap
                val bitmap = drawableToBitmap(drawable)

                // Komprimiere und kodiere als Base64
                val outputStream = ByteArrayOutputStream()
                // The lossless PNG encoder ignores the quality value of 100 and keeps the icon's
                // alpha channel.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)
            } catch (e: Exception) {
                ""
            }
        }
        @JavascriptInterface fun openAdmin() {
            // Ohne Funktion - Admin nur über Zahlencode erreichbar
        }
        /**
         * live_tv_mode is read at call time on the main thread: MODE_LIVE_TV_INTERNAL opens
         * TvActivity, while any other value hands off to an external player package through
         * launchPackage and its fallbacks and toasts.
         */
        @JavascriptInterface fun openLiveTv() {
            runOnUiThread {
                val prefs = getSharedPreferences("castlauncher_prefs", Context.MODE_PRIVATE)
                val mode = prefs.getInt("live_tv_mode", MODE_LIVE_TV_INTERNAL)
                if (mode == MODE_LIVE_TV_INTERNAL) {
                    try {
                        val intent = Intent(this@MainActivity, TvActivity::class.java)
                        startActivity(intent)
                    } catch (e: Exception) {
                        Toast.makeText(this@MainActivity, "Interner Player Fehler", Toast.LENGTH_LONG).show()
                    }
                } else {
                    // Externer Player (iptv.tv.player)
                    launchPackage("de.cyberdream.iptv.tv.player")
                }
            }
        }

        // --- Farbschema API ---

        @JavascriptInterface fun getColorScheme(): String {
            // Returns the current scheme as #RRGGBB strings, the same values injectColorScheme
            // writes as CSS, plus the stored clock color string, which may be empty and is passed
            // through unformatted.
            val scheme = ColorScheme.getCurrent(this@MainActivity)

            val json = JSONObject()
            json.put("name", scheme.name)
            json.put("background", scheme.background.toHexColor())
            json.put("foreground", scheme.foreground.toHexColor())
            json.put("muted", scheme.muted.toHexColor())
            json.put("card", scheme.card.toHexColor())
            json.put("accent", scheme.accent.toHexColor())

            // Uhren-Farbe separat auslesen (kann leer sein)
            val prefs = getSharedPreferences("castlauncher_prefs", Context.MODE_PRIVATE)
            val clockColor = prefs.getString("server_color_clock", "") ?: ""
            json.put("clockColor", clockColor)

            return json.toString()
        }

        private fun Int.toHexColor(): String {
            return String.format("#%06X", 0xFFFFFF and this)
        }

        // --- TV Settings API ---

        @JavascriptInterface fun getTvSettings(): String {
            // Each key falls back to a default when unset, so the page always receives all five
            // keys; preferred_audio_language defaults to an empty string.
            val prefs = getSharedPreferences("castlauncher_prefs", Context.MODE_PRIVATE)
            val json = JSONObject()
            json.put("m3u_url", prefs.getString("m3u_url", "http://iptv.example/iptv.m3u8"))
            json.put("live_tv_mode", prefs.getInt("live_tv_mode", MODE_LIVE_TV_INTERNAL))
            json.put("codec_mode", prefs.getInt("codec_mode", CODEC_MODE_VLC))
            json.put("preferred_audio_language", prefs.getString("preferred_audio_language", ""))
            json.put("audio_output_mode", prefs.getInt("audio_output_mode", AUDIO_OUTPUT_STEREO))
            return json.toString()
        }

        /**
         * Only keys present in the JSON are written, so a partial object updates just those
         * settings. Malformed JSON or a non-numeric mode value throws before apply, so nothing is
         * saved and an error toast shows the exception message.
         */
        @JavascriptInterface fun saveTvSettings(jsonString: String) {
            try {
                val json = JSONObject(jsonString)
                val prefs = getSharedPreferences("castlauncher_prefs", Context.MODE_PRIVATE)
                prefs.edit().apply {
                    if (json.has("m3u_url")) putString("m3u_url", json.getString("m3u_url"))
                    if (json.has("live_tv_mode")) putInt("live_tv_mode", json.getInt("live_tv_mode"))
                    if (json.has("codec_mode")) putInt("codec_mode", json.getInt("codec_mode"))
                    if (json.has("preferred_audio_language")) putString("preferred_audio_language", json.getString("preferred_audio_language"))
                    if (json.has("audio_output_mode")) putInt("audio_output_mode", json.getInt("audio_output_mode"))
                    apply()
                }
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "Einstellungen gespeichert \u2713", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "Fehler beim Speichern: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }

        /**
         * Opens the native settings screen on the main thread; the reload on return comes from
         * onResume, driven by needs_reload or by the activity having been stopped.
         */
        @JavascriptInterface fun openTvSettings() {
            runOnUiThread {
                val intent = Intent(this@MainActivity, TvSettingsActivity::class.java)
                startActivity(intent)
            }
        }

        /**
         * Posted to the main thread because loadPortal touches the WebView; like every portal
         * load, it clears the cache and history.
         */
        @JavascriptInterface fun reloadPortal() {
            // Lade das Portal neu, damit Menü-Änderungen sofort sichtbar sind
            runOnUiThread {
                loadPortal()
            }
        }

        /**
         * Only sets the flag; the reload happens in the next onResume, which also clears the flag.
         */
        @JavascriptInterface fun markForReload() {
            // Markiere dass Reload nötig ist, wenn zur MainActivity zurückgekehrt wird
            val prefs = getSharedPreferences("castlauncher_prefs", Context.MODE_PRIVATE)
            prefs.edit().putBoolean("needs_reload", true).apply()
        }

        /**
         * Priority is a server-assigned room id, then the system device name unless it is empty or
         * equals android tv in any case, then a manually stored room_id, otherwise an empty
         * string.
         */
        @JavascriptInterface fun getRoomId(): String {
            val prefs = getSharedPreferences("castlauncher_prefs", Context.MODE_PRIVATE)

            // 1. Prüfe auf statische Zuordnung vom Server (höchste Priorität)
            val serverRoomId = prefs.getString("server_room_id", "") ?: ""
            if (serverRoomId.isNotEmpty()) {
                return serverRoomId
            }

            // 2. Nutze Gerätename als Raumnummer
            val deviceName = try {
                // A lookup that throws is treated the same as an unset device name.
                Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME) ?: ""
            } catch (e: Exception) {
                ""
            }

            // For example, a device name of "Room 101" becomes room-101, while "Android TV" is
            // skipped and falls through to room_id.
            if (deviceName.isNotEmpty() && deviceName.lowercase() != "android tv") {
                // Gerätename als Raumnummer verwenden
                // Konvertiere zu lowercase und ersetze Leerzeichen durch Bindestriche für URL-Kompatibilität
                return deviceName.trim().replace(" ", "-").lowercase()
            }

            // 3. Fallback: Manuelle room_id (falls gesetzt)
            return prefs.getString("room_id", "") ?: ""
        }

        /**
         * Bundles the stored Wi-Fi fields into JSON; ssid falls back to a fixed name, password and
         * auth to empty strings, and hidden to false.
         */
        @JavascriptInterface fun getWifiConfig(): String {
            val prefs = getSharedPreferences("castlauncher_prefs", Context.MODE_PRIVATE)
            val json = JSONObject()
            json.put("ssid", prefs.getString("wifi_ssid", "Hotel-WLAN"))
            json.put("password", prefs.getString("wifi_password", ""))
            json.put("auth", prefs.getString("wifi_auth", ""))
            json.put("hidden", prefs.getBoolean("wifi_hidden", false))
            return json.toString()
        }

    }
}
