/*
 * Tests the offline screen and its retry, the loader shown during later page loads, and recovery
 * from renderer crashes. The retry counters are static fields on ShellActivity that survive
 * recreation and earlier tests, so setup zeroes them before launching. Timing is driven by idling
 * the main looper for set spans, so the delays are part of what is tested.
 */
package pk.talberix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 5 (offline and retry), 6 (loader) and 7 (renderer crash). */
@RunWith(RobolectricTestRunner.class)
public class PageStateTest {
    private ActivityController<ShellActivity> controller;
    private ShellActivity a;

    @Before
    public void start() {
        ShellActivity.retryCount = 0;
        ShellActivity.lastRetryTime = 0;
        controller = Launch.start(Launch.intent(null));
        a = controller.get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private WebViewClient client() {
        return shadowOf(a.webView).getWebViewClient();
    }

    private String loaded() {
        return shadowOf(a.webView).getLastLoadedUrl();
    }

    /** A request as the WebView hands it to onReceivedError. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag matter to these tests; the other methods return
        // fixed values.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void aFailedPageShowsOfflineAndRetryOrTheNetworkReloadsIt() {
        // A failed image is not a main-frame request, so the offline screen stays hidden.
        client().onReceivedError(a.webView, request("https://store.example/img/x.png", false), null);
        assertEquals(View.GONE, a.offlineView.getVisibility());

        client().onReceivedError(a.webView, request("https://store.example/p/5", true), null);
        assertEquals(View.VISIBLE, a.offlineView.getVisibility());
        // Retry must reload the page that failed, not the home page.
        a.findViewById(R.id.retry).performClick();
        assertEquals("https://store.example/p/5", loaded());

        // The error for p/6 follows the start of p/5, and the later onPageFinished must not hide
        // the offline screen.
        client().onPageStarted(a.webView, "https://store.example/p/5", null);
        client().onReceivedError(a.webView, request("https://store.example/p/6", true), null);
        client().onPageFinished(a.webView, "https://store.example/p/6");
        assertEquals(View.VISIBLE, a.offlineView.getVisibility());
        // A network coming back must reload the failed page; idling a second lets any delayed
        // reload run.
        a.networkCallback.onAvailable(null);
        idle(1000);
        assertEquals("https://store.example/p/6", loaded());
        // A finish after the reload hides the offline screen.
        client().onPageFinished(a.webView, "https://store.example/p/6");
        assertEquals(View.GONE, a.offlineView.getVisibility());
    }

    @Test
    public void aPageStartAfterTheSplashShowsTheLoaderUntilItFinishes() {
        // 80 is past the 75 percent splash threshold, so the page starts after it count as
        // post-splash loads.
        shadowOf(a.webView).getWebChromeClient().onProgressChanged(a.webView, 80);
        idle(300);
        client().onPageStarted(a.webView, "https://store.example/p/2", null);
        // The loader must not appear within 300 ms of the start but must by 400 ms, so quick loads
        // never flash it.
        idle(300);
        assertEquals(View.GONE, a.loaderView.getVisibility());
        idle(100);
        assertEquals(View.VISIBLE, a.loaderView.getVisibility());
        client().onPageFinished(a.webView, "https://store.example/p/2");
        idle(300);
        assertEquals(View.GONE, a.loaderView.getVisibility());

        client().onPageStarted(a.webView, "https://store.example/p/3", null);
        idle(400);
        // Progress reaching 100 hides the loader even without onPageFinished.
        shadowOf(a.webView).getWebChromeClient().onProgressChanged(a.webView, 100);
        idle(300);
        assertEquals(View.GONE, a.loaderView.getVisibility());
    }

    private void crash() {
        client().onRenderProcessGone(a.webView, null);
        // Idles briefly so that any posted recreation has run before the checks.
        idle(100);
    }

    @Test
    public void threeQuickCrashesRecreateTheFourthShowsTheCrashScreen() {
        // Each of the first three crashes, close together, must recreate the activity, so the test
        // moves on to the new instance.
        for (int i = 0; i < 3; i++) {
            crash();
            assertNotSame(a, controller.get());
            a = controller.get();
        }
        // The fourth must keep this instance and show the crash title and body on the offline
        // screen.
        crash();
        assertSame(a, controller.get());
        assertEquals(View.VISIBLE, a.offlineView.getVisibility());
        assertEquals(a.getString(R.string.crash_title), ((TextView) a.findViewById(R.id.offTitle)).getText().toString());
        assertEquals(a.getString(R.string.crash_body), ((TextView) a.findViewById(R.id.offBody)).getText().toString());

        // Retry from the crash screen recreates the activity and zeroes the crash count.
        a.findViewById(R.id.retry).performClick();
        idle(100);
        assertNotSame(a, controller.get());
        assertEquals(0, ShellActivity.retryCount);
    }
}
