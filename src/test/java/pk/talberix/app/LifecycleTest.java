/*
 * Checks that the activity pauses, restores and tears down its WebView along with the lifecycle,
 * and that the root view takes the system bars' insets as padding.
 */
package pk.talberix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 14 (lifecycle) and 15 (edge to edge). */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    @Test
    public void pauseRestoreAndDestroyLookAfterTheWebView() {
        ActivityController<ShellActivity> controller = Launch.start(Launch.intent(null));
        ShellActivity a = controller.get();
        // Gives the WebView a history entry, so restoring after recreation has a page to return
        // to.
        shadowOf(a.webView).pushEntryToHistory("https://store.example/p/3");
        controller.pause();
        assertTrue(shadowOf(a.webView).wasOnPauseCalled());
        controller.resume();

        controller.recreate();
        ShellActivity restored = controller.get();
        // A restored activity must not show the splash again.
        assertTrue(restored.splashHidden);
        assertEquals("https://store.example/p/3", shadowOf(restored.webView).getLastLoadedUrl());

        // Held before destroy so the destroyed WebView can still be checked afterwards.
        WebView web = restored.webView;
        ConnectivityManager cm = restored.getSystemService(ConnectivityManager.class);
        // The network callback must be registered while the activity lives and gone once it is
        // destroyed.
        assertTrue(shadowOf(cm).getNetworkCallbacks().contains(restored.networkCallback));
        controller.pause().stop().destroy();
        assertFalse(shadowOf(cm).getNetworkCallbacks().contains(restored.networkCallback));
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void theRootIsPaddedByTheSystemBars() {
        View root = Launch.start(Launch.intent(null)).get().findViewById(R.id.root);
        // Status and navigation bars both count as system bars, so 24 comes out as top padding and
        // 48 as bottom padding.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build());
        assertEquals(24, root.getPaddingTop());
        assertEquals(48, root.getPaddingBottom());
    }
}
