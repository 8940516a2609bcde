/*
 * Checks that a cold launch loads the store home page with the app's user-agent suffix and bridge,
 * and that the splash hides once progress reaches 75 percent unless a reload is pending.
 */
package pk.talberix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensTheStoreAndTheSplashHidesAt75Percent() {
        ShellActivity a = Launch.start(Launch.intent(null)).get();
        WebView web = a.webView;
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://store.example/", shadow.getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" TalbeRixApp/4"));
        assertNotNull(shadow.getJavascriptInterface("TalbeRixAndroid"));

        // With a reload pending, even 75 percent and a second of idling must leave the splash up.
        a.reloadPending = true;
        shadow.getWebChromeClient().onProgressChanged(web, 75);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, a.splashView.getVisibility());

        // Clearing the flag and reporting the same progress again is what lets the splash go.
        a.reloadPending = false;
        shadow.getWebChromeClient().onProgressChanged(web, 75);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, a.splashView.getVisibility());
    }
}
