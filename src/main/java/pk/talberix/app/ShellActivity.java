package pk.talberix.app;

import app.shell.AppIconConfig;
import app.shell.BackCallbackRegistrar;
import app.shell.BackNavigationCallback;
import app.shell.BackPressCallback;
import app.shell.DispatchTask;
import app.shell.DownloadHandler;
import app.shell.IconTable;
import app.shell.InsetsListener;
import app.shell.JsBridge;
import app.shell.NetworkReadyCallback;
import app.shell.PermissionHelper;
import app.shell.RetryClickListener;
import app.shell.ShellChromeClient;
import app.shell.ShellWebViewClient;
import app.shell.ViewUpdateTask;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Main activity — hosts the WebView shell for the website.
 *
 * ShellActivity owns the WebView, the loader/splash/offline views, lifecycle
 * callbacks, and the file-upload result relay that bridges Activity events to
 * the WebChromeClient callback.
 */
public class ShellActivity extends Activity {

    // ── Shared state ──────────────────────────────────────────────────────────

    public static long lastRetryTime;
    public static int  retryCount;

    // ── Instance state ────────────────────────────────────────────────────────

    public WebView webView;
    public View splashView, loaderView, offlineView;

    public boolean loaderShown  = false;
    public final   Handler handler = new Handler(Looper.getMainLooper());
    public boolean splashHidden = false;

    /** Shows the loader once posted after a page start; cancelled in hideLoader(). */
    public final ViewUpdateTask showLoaderTask = new ViewUpdateTask(this, 0);

    /** File-upload callback waiting for onActivityResult. */
    public ValueCallback<android.net.Uri[]> filePathCallback;
    public static final int FILE_CHOOSER_CODE = 11;

    /** Preferred reload target; the current WebView URL is used when null. */
    public String startUrl = null;

    /** Cleared before each reload started by reloadPage(). */
    public boolean reloadPending = false;

    /** When set, reloadPage() recreates the Activity instead of loading a URL. */
    public boolean needsRecreate = false;

    /** Registered default-network callback; null if registration failed. */
    public NetworkReadyCallback networkCallback;

    /** Base64 save args pending storage-permission result. */
    public String[] pendingSaveArgs = null;

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_TalbeRix);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // ── Bind views ─────────────────────────────────────────────────────
        webView   = findViewById(R.id.web);
        splashView = findViewById(R.id.splash);
        offlineView= findViewById(R.id.offline);
        loaderView = findViewById(R.id.loader);

        // ── Logo images — use local drawable from active icon ID ──────────
        int[] logoIds = IconTable.logos;
        int iconId = getSharedPreferences("app_config", MODE_PRIVATE).getInt("icon", 1);
        // Stored icon IDs outside 1..19 fall back to 1, and the table is indexed from zero. ID 1
        // maps to logoIds[0] and ID 19 to logoIds[18], so IconTable.logos needs at least 19
        // entries.
        int logoResId = logoIds[(iconId < 1 || iconId > 19 ? 1 : iconId) - 1];
        android.widget.ImageView[] logoViews = {
            findViewById(R.id.splashLogo),
            findViewById(R.id.loaderLogo),
            findViewById(R.id.offLogo)
        };
        for (android.widget.ImageView iv : logoViews) {
            if (iv != null) iv.setImageResource(logoResId);
        }

        // ── Edge-glow suppression ──────────────────────────────────────────
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // ── Retry button ───────────────────────────────────────────────────
        findViewById(R.id.retry).setOnClickListener(new RetryClickListener(this));

        // ── API 35+ window insets ──────────────────────────────────────────
        if (Build.VERSION.SDK_INT >= 35) {
            findViewById(R.id.root).setOnApplyWindowInsetsListener(new InsetsListener());
        }

        // ── WebView debugging (debug APKs only) ────────────────────────────
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            android.webkit.WebView.setWebContentsDebuggingEnabled(true);

        // ── WebView settings ───────────────────────────────────────────────
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setSupportZoom(false);
        ws.setBuiltInZoomControls(false);
        ws.setTextZoom(100);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        ws.setSupportMultipleWindows(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setAllowFileAccess(false);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Appended to the default agent rather than replacing it.
        ws.setUserAgentString(ws.getUserAgentString() + " TalbeRixApp/4");

        // ── Cookie manager ─────────────────────────────────────────────────
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, true);

        // ── Attach helper objects ──────────────────────────────────────────
        webView.addJavascriptInterface(new JsBridge(this), "TalbeRixAndroid");
        webView.setWebViewClient(new ShellWebViewClient(this));
        webView.setWebChromeClient(new ShellChromeClient(this));
        webView.setDownloadListener(new DownloadHandler(this));

        // ── Predictive Back gesture (API 33+) ──────────────────────────────
        // Pre-API-33: fall through to onBackPressed() override below.
        if (Build.VERSION.SDK_INT >= 33) {
            BackCallbackRegistrar.register(
                    getOnBackInvokedDispatcher(),
                    new BackPressCallback(this));
        }

        // ── Network availability callback ──────────────────────────────────
        if (Build.VERSION.SDK_INT >= 24)
            try {
                networkCallback = new NetworkReadyCallback(this);
                ((android.net.ConnectivityManager)
                        getSystemService(CONNECTIVITY_SERVICE))
                        .registerDefaultNetworkCallback(networkCallback);
            } catch (Exception ignored) {
                // Registration failed — keep no callback to unregister later
                networkCallback = null;
            }

        // ── Delayed fallback task ──────────────────────────────────────────
        handler.postDelayed(new ViewUpdateTask(this, 1), 8_000);

        // ── Restore previous state OR start fresh ─────────────────────────
        // restoreState() returns null when nothing could be restored.
        if (savedInstanceState != null && webView.restoreState(savedInstanceState) != null) {
            // A restored page is not reloaded, so the splash is hidden right away instead of
            // waiting for a load.
            hideSplash();
        } else {
            // Fresh start or failed restore: loads the deep link, or the site root.
            webView.loadUrl(resolveStartUrl(getIntent()));
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Apply the stored launcher icon once the app leaves the foreground.
        try {
            // isChangingConfigurations() is true during rotation and similar rebuilds, so the
            // launcher icon only changes when the Activity is truly stopping.
            if (!isChangingConfigurations()) {
                AppIconConfig.suppressIconSwitch = false;
                Context c = getApplicationContext();
                int iconId = getSharedPreferences("app_config", MODE_PRIVATE)
                        .getInt("icon", 1);
                // This uses the same 1..19 clamp as onCreate, so the launcher icon and the in-app
                // logos come from the same ID.
                if (iconId < 1 || iconId > 19) iconId = 1;
                AppIconConfig.applyIcon(c, iconId);
            }
        } catch (Throwable ignored) {
            // Icon update failure is silently ignored
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        webView.onResume();
        // Refresh the app config in the background, at most once every 5 seconds
        AppIconConfig.suppressIconSwitch = true;
        long now = System.currentTimeMillis();
        // Throttle: resumes at t and t+4 999 ms fetch once, and a resume at t+5 000 fetches again.
        // The timestamp is written before the thread starts, so a failed fetch still waits 5
        // seconds. If the wall clock moves back, the difference is negative and fetching pauses
        // until it catches up.
        if (now - AppIconConfig.lastCheckTime >= 5_000) {
            AppIconConfig.lastCheckTime = now;
            Context c = getApplicationContext();
            new Thread(new DispatchTask(c, 0), "tk-app-config").start();
        }
    }

    @Override
    public final void onPause() {
        // While a recreate is pending, the WebView is neither paused nor are cookies flushed.
        if (needsRecreate) {
            super.onPause();
            return;
        }
        webView.onPause();
        // Persist cookies to storage.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Unregister the network callback before the Activity goes away.
        if (networkCallback != null && Build.VERSION.SDK_INT >= 24) {
            try {
                ((android.net.ConnectivityManager)
                    getSystemService(CONNECTIVITY_SERVICE))
                    .unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
                // Unregister failure is never fatal
            }
        }
        // Drops the 8-second task, showLoaderTask and any other posts, so none of them runs after
        // the WebView is destroyed.
        handler.removeCallbacksAndMessages(null);
        // Detach and destroy the WebView.
        if (webView != null) {
            // The WebView is detached before destroy(). A null parent makes the cast call throw,
            // and that is ignored.
            try { ((android.view.ViewGroup) webView.getParent()).removeView(webView); }
            catch (Exception ignored) {}
            // Skip stopLoading() when the Activity is being recreated.
            try { if (!needsRecreate) webView.stopLoading(); webView.destroy(); }
            catch (Exception ignored) {}
        }
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        handleBack();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // WebView state is only saved when the Activity is not being recreated.
        if (!needsRecreate) webView.saveState(outState);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only navigate if the Intent carries a URL (deep-link / App Link).
        if (intent != null && intent.getData() != null)
            webView.loadUrl(resolveStartUrl(intent));
    }

    // ── Navigation ────────────────────────────────────────────────────────────

    /**
     * Handles physical/gesture back presses and the Predictive Back callback.
     * On the offline screen goes back in history or exits; otherwise asks the
     * page's window.TKAppBack to handle the event first.
     */
    public final void handleBack() {
        // On the offline screen, back hides it and steps back in history, or finishes when there
        // is no history.
        if (offlineView.getVisibility() == View.VISIBLE) {
            if (webView.canGoBack()) { offlineView.setVisibility(View.GONE); webView.goBack(); }
            else finish();
            return;
        }
        // Ask window.TKAppBack to consume the event first.
        String boolJs = "(function(){try{return (window.TKAppBack&&window.TKAppBack())"
                + "?'1':'0'}catch(e){return '0'}})()";
        // The reply arrives asynchronously as a JSON-encoded string. It is '1' only when TKAppBack
        // exists and returns truthy, and '0' when it is missing or throws.
        webView.evaluateJavascript(boolJs, new BackNavigationCallback(this));
    }

    // ── UI state helpers ──────────────────────────────────────────────────────

    public final void hideLoader() {
        // Removal runs before the loaderShown check, so a queued showLoaderTask is dropped even
        // when the loader is already hidden.
        handler.removeCallbacks(showLoaderTask);
        if (!loaderShown) return;
        loaderShown = false;
        // Any running loader animation is cancelled so the fade-out starts from the current alpha.
        loaderView.animate().cancel();
        loaderView.animate().alpha(0f).setDuration(220)
            .withEndAction(new ViewUpdateTask(this, 2)).start();
    }

    public final void hideSplash() {
        // Idempotent: repeat calls, for example from showOffline(), don't restart the fade.
        if (splashHidden) return;
        splashHidden = true;
        splashView.animate().alpha(0f).setDuration(250)
            .withEndAction(new ViewUpdateTask(this, 3)).start();
    }

    /**
     * The offline view is shown first. Both hides are guarded, so repeated calls are harmless.
     */
    public static void showOffline(ShellActivity a) {
        a.offlineView.setVisibility(View.VISIBLE);
        a.hideLoader();
        a.hideSplash();
    }

    /** Reloads the start URL (or the current URL), or recreates the Activity when needed. */
    public static void reloadPage(ShellActivity a) {
        // retryCount is reset before the Activity is rebuilt.
        if (a.needsRecreate) { retryCount = 0; a.recreate(); return; }
        String url = a.startUrl != null ? a.startUrl : a.webView.getUrl();
        // data: and about: pages are never reloaded. With startUrl null after a data: error page,
        // the site root loads instead.
        if (url == null || url.startsWith("data:") || url.startsWith("about:"))
            url = "https://store.example/";
        a.reloadPending = false;
        a.webView.loadUrl(url);
    }

    // ── URL & link handling ───────────────────────────────────────────────────

    /** Returns the initial URL from an intent — deep link or hardcoded default. */
    public static String resolveStartUrl(Intent intent) {
        android.net.Uri data = intent != null ? intent.getData() : null;
        // Only https links to the site host are accepted. A null intent, missing data, http or any
        // other host yields the root URL.
        if (data != null && "https".equals(data.getScheme())) {
            String host = data.getHost();
            if (host != null && host.equals("store.example"))
                return data.toString();
        }
        return "https://store.example/";
    }

    /**
     * Returns false if the WebView should load the URL itself (in-app).
     * Returns true for tel:, mailto:, whatsapp://, intent://, etc., which are handled here.
     */
    public final boolean handleUrlOverride(String url) {
        android.net.Uri uri = android.net.Uri.parse(url);
        String scheme = uri.getScheme() != null ? uri.getScheme() : "";

        // No scheme, data:, blob:, javascript:, about: — let WebView handle natively.
        boolean loadInWebView = uri.getScheme() == null
                || scheme.equals("about") || scheme.equals("blob")
                || scheme.equals("data") || scheme.equals("javascript");

        if (!loadInWebView) {
            // Only the site's own host loads in-app, except .apk files.
            if (scheme.equals("https") || scheme.equals("http")) {
                String host = uri.getHost();
                String path = uri.getPath() != null ? uri.getPath() : "";
                boolean ours = host != null && host.equals("store.example");
                loadInWebView = ours && !path.endsWith(".apk");
            }
        }

        if (loadInWebView) return false;

        // tel:, mailto:, sms:, whatsapp://, intent://, etc.
        if (scheme.equals("intent")) {
            // intent:// URIs wrap native apps — parse and launch directly.
            try {
                Intent i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // Add BROWSABLE and clear the component and selector so Android resolves the handler
                // normally.
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                // Without a component or selector, resolution uses the action, data and categories
                // rather than a class named in the URL.
                i.setComponent(null);
                i.setSelector(null);
                startActivity(i);
            } catch (Exception ignored) {
                // App not installed — open browser_fallback_url if present.
                try {
                    // Parsed again because the first Intent is out of scope here. A missing
                    // fallback URL does nothing and shows no toast.
                    Intent fi = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    String fb = fi.getStringExtra("browser_fallback_url");
                    if (fb != null) openExternal(fb);
                } catch (Exception e2) { showToast(getString(R.string.no_app)); }
            }
            // intent: URLs are always consumed, even when nothing was launched.
            return true;
        }

        openExternal(url);
        return true;
    }

    /** Fires any URL/scheme via ACTION_VIEW/DIAL/SENDTO; shows error if no handler. */
    public final void openExternal(String url) {
        android.net.Uri uri = android.net.Uri.parse(url);
        String scheme = uri.getScheme() != null ? uri.getScheme() : "";
        Intent intent;
        if      (scheme.equals("tel"))                      intent = new Intent(Intent.ACTION_DIAL,  uri);
        else if (scheme.equals("mailto") || scheme.equals("sms") || scheme.equals("smsto"))
                                                            intent = new Intent(Intent.ACTION_SENDTO, uri);
        else                                               intent = new Intent(Intent.ACTION_VIEW,   uri);
        // NEW_TASK lets the external app start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            // WhatsApp not installed — fall back to wa.me web link in browser.
            if (scheme.equals("whatsapp")) {
                String number = uri.getQueryParameter("phone");
                String text   = uri.getQueryParameter("text");
                if (number != null) {
                    String waMe = "https://wa.me/" + number +
                            (text != null ? "?text=" + android.net.Uri.encode(text) : "");
                    try { startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(waMe))); return; }
                    catch (Exception ignored) {}
                }
                showToast(getString(R.string.no_whatsapp));
            } else {
                showToast(getString(R.string.no_app));
            }
        }
    }

    public final void showToast(final String msg) {
        android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_LONG).show();
    }

    /** Wraps a string as a single-quoted JavaScript string literal. */
    public static String toJsLiteral(String s) {
        // Backslashes are escaped first so the escapes added for quotes aren't doubled. a'b
        // becomes 'a\'b' and a\b becomes 'a\\b'.
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n") + "'";
    }

    // ── Downloads ─────────────────────────────────────────────────────────────

    /**
     * Saves a base64-encoded file to Downloads using the modern MediaStore API
     * (Android 10+) or the legacy public directory (Android 9 and below).
     */
    public final void saveBase64File(String base64, String mimeType, String filename) {
        byte[] bytes;
        // Replaces \ / : * ? " < > | with underscores, so a/b:c.pdf becomes a_b_c.pdf. The
        // unsanitized name is kept in pendingSaveArgs and sanitized again on retry.
        String safeFilename = filename.replaceAll("[\\\\/:*?\"<>|]", "_");
        try {
            // Invalid base64 throws IllegalArgumentException, which lands in the save_failed toast
            // below.
            bytes = Base64.decode(base64, Base64.DEFAULT);
            if (Build.VERSION.SDK_INT >= 29) {
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, safeFilename);
                cv.put(android.provider.MediaStore.Downloads.MIME_TYPE, mimeType);
                cv.put(android.provider.MediaStore.Downloads.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS);
                android.net.Uri uri = getContentResolver().insert(
                        android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                // A failed insert takes the same failure path as a bad decode.
                if (uri == null) throw new Exception("no uri");
                try (OutputStream os = getContentResolver().openOutputStream(uri)) { os.write(bytes); }
            } else {
                // API 23–28 need the runtime grant. Below 23 it comes with install.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && PermissionHelper.checkStoragePermission(this) != PackageManager.PERMISSION_GRANTED) {
                    // Defer the save until the user grants permission.
                    pendingSaveArgs = new String[] { base64, mimeType, filename };
                    PermissionHelper.requestStoragePermission(this,
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE });
                    // No toast here. The outcome is reported once onRequestPermissionsResult()
                    // arrives with code 12.
                    return;
                }
                File dest = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS);
                dest.mkdirs();
                File f = new File(dest, safeFilename);
                // An existing file with the same name is overwritten.
                try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(bytes); }
            }
            showToast(getString(R.string.saved_to, safeFilename));
        } catch (Exception ex) {
            showToast(getString(R.string.save_failed));
        }
    }

    // ── Activity result callbacks ─────────────────────────────────────────────

    @Override
    public final void onRequestPermissionsResult(int code, String[] perms, int[] result) {
        // 12 is the storage permission request code.
        if (code == 12 && pendingSaveArgs != null) {
            // The pending args are cleared before the retry. If permission is still missing,
            // saveBase64File() stores them again rather than looping on stale args.
            String[] args = pendingSaveArgs;
            pendingSaveArgs = null;
            // An empty result array, as on a cancelled request, counts as denied.
            if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
                saveBase64File(args[0], args[1], args[2]);
            } else {
                showToast(getString(R.string.save_failed));
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_CODE) {
            if (filePathCallback == null) return;
            android.net.Uri[] results = null;
            if (resultCode == Activity.RESULT_OK && data != null) {
                ClipData clip = data.getClipData();
                // A multi-select arrives as ClipData and takes precedence over the single
                // getData() URI.
                if (clip != null && clip.getItemCount() > 0) {
                    results = new android.net.Uri[clip.getItemCount()];
                    for (int i = 0; i < clip.getItemCount(); i++)
                        results[i] = clip.getItemAt(i).getUri();
                } else if (data.getData() != null) {
                    results = new android.net.Uri[]{ data.getData() };
                }
            }
            // Results are null on cancel, on a non-OK result, or when neither ClipData nor data is
            // present. The callback is answered in every case so the page's file input is
            // released.
            filePathCallback.onReceiveValue(results);
            // Cleared so a later result cannot answer the same request twice.
            filePathCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
