/*
 * Tests the store-chosen launcher icon against a local HTTP config server reached through
 * routeShop. Each test points shop.server at a fresh server, zeroes the static check throttle
 * first and clears the property afterwards. The flow is: fetch and store the icon while in front,
 * switch the enabled launcher alias on stop, and show the stored logo on the next launch.
 */
package pk.talberix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageView;

import app.shell.AppIconConfig;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import shop.StoreConfigServer;

/** Jobs 12 (the store-chosen icon) and 13 (icon images), against the config server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreIconTest {
    private HttpServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void resetThrottle() {
        // lastCheckTime is static, so a check from an earlier test would otherwise block this
        // test's fetch.
        AppIconConfig.lastCheckTime = 0;
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
        System.clearProperty("shop.server");
    }

    private void serve(int icon, boolean inConfig) throws Exception {
        if (server != null) server.stop(0);
        // Port 0 lets the system pick a free port, which is read back below.
        server = StoreConfigServer.start(0, icon, inConfig);
        System.setProperty("shop.server", "127.0.0.1:" + server.getAddress().getPort());
    }

    private int storedIcon() {
        return context.getSharedPreferences("app_config", 0).getInt("icon", -1);
    }

    private int state(String alias) {
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, alias));
    }

    @Test
    public void iconIsStoredInFrontAppliedOnStopAndShownAtTheNextStart() throws Exception {
        serve(7, true);
        ActivityController<ShellActivity> controller = Launch.start(Launch.intent(null));
        Launch.awaitIconFetch();
        assertEquals(7, storedIcon());
        // While the activity is in front the icon is only stored, and the default alias stays
        // enabled.
        assertEquals("pk.talberix.app.MainActivity", Launch.enabledAlias());

        controller.pause().stop();
        // Stopping enables the Icon7 alias and sets MainActivity to disabled outright, not back to
        // default.
        assertEquals("pk.talberix.app.Icon7", Launch.enabledAlias());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("pk.talberix.app.MainActivity"));

        // A restart within the throttle must not fetch again, so the timestamp stays the same.
        long checked = AppIconConfig.lastCheckTime;
        controller.restart().start().resume();
        assertEquals(checked, AppIconConfig.lastCheckTime);

        ShellActivity next = Launch.start(Launch.intent(null)).get();
        ImageView logo = next.findViewById(R.id.splashLogo);
        assertEquals(R.drawable.logo_7, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void configWithoutIconFallsBackToStoreScriptAndOutOfRangeChangesNothing() throws Exception {
        // suppressIconSwitch keeps the alias as it is while the icon is still stored.
        AppIconConfig.suppressIconSwitch = true;
        // With the icon left out of the config, the value must come from the store script.
        serve(12, false);
        AppIconConfig.updateFromServer(context);
        assertEquals(12, storedIcon());
        assertEquals("pk.talberix.app.MainActivity", Launch.enabledAlias());

        AppIconConfig.suppressIconSwitch = false;
        // 25 is outside the accepted range, so neither the stored icon nor the alias changes, even
        // with switching allowed.
        serve(25, true);
        AppIconConfig.updateFromServer(context);
        assertEquals(12, storedIcon());
        assertEquals("pk.talberix.app.MainActivity", Launch.enabledAlias());
    }

    @Test
    public void downloadGivesNullForAnErrorStatusAndAnOversizedBody() throws Exception {
        serve(3, true);
        // An error status gives null rather than the error body.
        assertNull(AppIconConfig.download("https://shop.example/api/other", 65536));
        // A 10-byte limit is smaller than this body, so the download gives null rather than a
        // truncated body.
        assertNull(AppIconConfig.download("https://shop.example/api/store.js", 10));
        // The body {"appIcon":3} is exactly 13 bytes, so a limit equal to the size is accepted.
        assertEquals("{\"appIcon\":3}", new String(AppIconConfig.download("https://shop.example/api/app-config", 13), "UTF-8"));
    }

    @Test
    public void choiceImagesAreAnsweredWithTheBundledLogos() throws Exception {
        ShellActivity a = Launch.start(Launch.intent(null)).get();
        WebView web = a.webView;
        // The query string is ignored, and choice-3 is answered with logo_3's bytes as WebP.
        WebResourceResponse image = shadowOf(web).getWebViewClient()
                .shouldInterceptRequest(web, "https://store.example/img/app/choice-3.png?v=1");
        assertEquals("image/webp", image.getMimeType());
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/drawable/logo_3.webp")),
                image.getData().readAllBytes());

        // A number outside the range, or a name that is not a choice image, gives null, so the
        // WebView loads the request normally.
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "https://store.example/img/app/choice-20.png"));
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "https://store.example/img/app/logo.png"));
    }
}
