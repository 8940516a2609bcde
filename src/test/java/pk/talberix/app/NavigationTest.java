/*
 * Tests deep links, link routing, popup windows and back handling against a freshly launched
 * shell. A routed link must return true from shouldOverrideUrlLoading and leave behind the intent
 * the activity started. For popups the test builds the transport message WebView would send, and
 * for back it answers the page's script callback itself.
 */
package pk.talberix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 (deep links), 3 (link routing), 4 (new windows) and 8 (back). */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private ActivityController<ShellActivity> controller;
    private ShellActivity a;
    private WebViewClient client;

    @Before
    public void start() {
        controller = Launch.start(Launch.intent(null));
        a = controller.get();
        client = shadowOf(a.webView).getWebViewClient();
    }

    private String loaded() {
        return shadowOf(a.webView).getLastLoadedUrl();
    }

    @Test
    public void deepLinksOpenTheirPageAtLaunchAndWhileRunning() {
        ShellActivity linked = Launch.start(Launch.intent("https://store.example/p/1")).get();
        assertEquals("https://store.example/p/1", shadowOf(linked.webView).getLastLoadedUrl());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/p/2")));
        assertEquals("https://store.example/p/2", loaded());
        // An http link and a link to another host are not opened; the shell loads the store home
        // page instead.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://store.example/p/3")));
        assertEquals("https://store.example/", loaded());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/p/4")));
        assertEquals("https://store.example/", loaded());
    }

    private Intent routed(String url) {
        // True means the WebView does not load the URL itself, so the activity must have started
        // something.
        assertTrue(url, client.shouldOverrideUrlLoading(a.webView, url));
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void linksStayInTheAppOrGoToTheAppThatOpensThem() {
        assertFalse(client.shouldOverrideUrlLoading(a.webView, "https://store.example/p/1"));
        // An .apk on the store's own host still goes out as ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, routed("https://store.example/app.apk").getAction());
        assertEquals(Uri.parse("https://other.example/x"), routed("https://other.example/x").getData());
        assertEquals(Intent.ACTION_DIAL, routed("tel:+92300").getAction());
        assertEquals(Intent.ACTION_SENDTO, routed("mailto:a@store.example").getAction());
        // The URI names a component and a selector, and both must be stripped, leaving only the
        // data rebuilt from its scheme and path.
        Intent scan = routed("intent://scan/#Intent;scheme=zxing;SEL;component=pk.talberix.app/.ShellActivity;end");
        assertEquals(Uri.parse("zxing://scan/"), scan.getData());
        assertNull(scan.getComponent());
        assertNull(scan.getSelector());
    }

    @Test
    public void withoutTheAppLinksFallBackOrShowNoApp() {
        // With checkActivities on, starting an activity that nothing handles throws, so only links
        // that a registered app accepts can succeed.
        shadowOf(a.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("web.browser", "web.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        // A fake browser that accepts https VIEW intents, so https fallbacks resolve while the
        // custom schemes do not.
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, filter);

        // The app link has no handler, so it falls back to an https link with the phone in the
        // path and the text's + turned into %20.
        assertEquals(Uri.parse("https://wa.me/92300?text=hi%20there"),
                routed("whatsapp://send?phone=92300&text=hi+there").getData());
        // With the named package missing, browser_fallback_url is decoded and opened instead.
        assertEquals(Uri.parse("https://m.example/scan"), routed("intent://scan/#Intent;scheme=zxing;"
                + "package=com.scanner;S.browser_fallback_url=https%3A%2F%2Fm.example%2Fscan;end").getData());
        // No handler and no fallback, so the only outcome is the no_app toast.
        routed("market://details?id=x");
        assertEquals(a.getString(R.string.no_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPopupsFirstRealUrlLoadsInTheMainViewAndThePopupIsDestroyed() {
        WebView.WebViewTransport transport = a.webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = transport;
        shadowOf(a.webView).getWebChromeClient().onCreateWindow(a.webView, false, true, message);
        WebView popup = transport.getWebView();
        WebViewClient guard = shadowOf(popup).getWebViewClient();

        // about:blank is ignored, and the main view still shows the home page.
        guard.onPageStarted(popup, "about:blank", null);
        assertEquals("https://store.example/", loaded());
        // The first real URL is taken over and loaded in the main view; a later page start in the
        // popup must not replace it.
        assertTrue(guard.shouldOverrideUrlLoading(popup, "https://store.example/p/7"));
        guard.onPageStarted(popup, "https://store.example/p/8", null);
        assertEquals("https://store.example/p/7", loaded());
        // The popup's destroy only shows after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }

    private void back(String pageAnswer) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The answer is JSON text, hence the quotes; null skips answering.
        if (pageAnswer != null) shadowOf(a.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test
    public void backGoesToThePageThenHistoryThenFinishes() {
        shadowOf(a.webView).setCanGoBack(true);
        // An answer of 1 means the page handled back itself, so history is left untouched.
        back("\"1\"");
        assertEquals(0, shadowOf(a.webView).getGoBackInvocations());
        back("\"0\"");
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertFalse(a.isFinishing());
        // With nothing handled by the page and no history left, back finishes the activity.
        shadowOf(a.webView).setCanGoBack(false);
        back("\"0\"");
        assertTrue(a.isFinishing());
    }

    @Test
    public void backOnTheOfflineScreenHidesItAndGoesBackOrFinishes() {
        // With no page answer, back from the offline screen must hide it and go back, or finish
        // when there is no history.
        ShellActivity.showOffline(a);
        shadowOf(a.webView).setCanGoBack(true);
        back(null);
        assertEquals(View.GONE, a.offlineView.getVisibility());
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());

        ShellActivity.showOffline(a);
        shadowOf(a.webView).setCanGoBack(false);
        back(null);
        assertTrue(a.isFinishing());
    }
}
