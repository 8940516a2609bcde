/*
 * Entry points that launch ShellActivity under Robolectric the way the launcher or a link would,
 * plus a manual run that prints the visible state. routeShop has to be in place before the
 * activity starts, since the config fetch then opens its URL through that handler; start installs
 * it every time. awaitIconFetch joins the tk-app-config thread, and enabledAlias reads which
 * launcher alias the package manager reports once the activity has stopped.
 */
package pk.talberix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import app.shell.IconTable;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric, its host here, as Android's launcher does, prints what it
 * shows, then leaves it and prints the launcher alias it enabled. Not part of the default test run:
 * {@code mvn -q test -Dtest=Launch [-Durl=https://store.example/p/1] [-Dshop.server=127.0.0.1:PORT]}.
 * With {@code shop.server}, the store's config server (https://shop.example) is the stand-in at
 * that address (stubs/shop/StoreConfigServer.java); without it, the app's fetch is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * Sends https://shop.example/... to http://{shop.server}/... for the whole JVM. Other https
     * hosts, and shop.example without that setting, are refused: nothing reaches the internet.
     */
    static void routeShop() {
        try {
            // Returning null for every protocol but https leaves the JVM's built-in handlers in
            // charge of those; only https connections pass through the handler below.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    String server = System.getProperty("shop.server");
                    // Without the property, or for any other host, opening the connection throws
                    // an IOException, so the caller sees a failed fetch.
                    if (server == null || !"shop.example".equals(u.getHost()))
                        throw new IOException("no route to " + u.getHost());
                    // getFile keeps the path and query, so a request for a path on the shop host
                    // becomes the same path on the plain-http server at host:port.
                    return new URL("http://" + server + u.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // The factory is set once per JVM; it reads shop.server on every connection.
        }
    }

    /** The launcher's MAIN / LAUNCHER intent, or a VIEW intent for url, resolved as Android does. */
    public static Intent intent(String url) {
        Intent intent = url == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage("pk.talberix.app");
        // Takes the first match and throws if nothing in the package answers the intent; for the
        // launcher intent the match can be an alias, which run prints beside the class that
        // actually starts.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0).get(0).activityInfo;
        return intent.setComponent(new ComponentName(info.packageName, info.name));
    }

    /** Creates, starts and resumes the Activity the intent resolves to, and runs the main looper. */
    public static ActivityController<ShellActivity> start(Intent intent) {
        routeShop();
        ActivityController<ShellActivity> controller =
                Robolectric.buildActivity(ShellActivity.class, intent).setup();
        // Runs the tasks the activity posted during setup, so callers see the state after them.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Waits for the app-config fetch that onResume starts on a background thread. */
    public static void awaitIconFetch() throws InterruptedException {
        // Joins each thread with that name for up to 20 seconds; if the fetch already finished, or
        // never started, nothing waits.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("tk-app-config")) t.join(20_000);
    }

    /** The launcher alias that is enabled now (MainActivity counts while its state is default). */
    public static String enabledAlias() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (int i = 0; i < IconTable.components.length; i++) {
            int state = pm.getComponentEnabledSetting(new ComponentName("pk.talberix.app", IconTable.components[i]));
            // && binds tighter than ||, so DEFAULT counts only for index 0; the first match in
            // table order wins, and null means none is enabled.
            if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && i == 0)
                return IconTable.components[i];
        }
        return null;
    }

    @Test
    public void run() throws InterruptedException {
        Intent intent = intent(System.getProperty("url"));
        ActivityController<ShellActivity> controller = start(intent);
        ShellActivity a = controller.get();
        System.out.println("started:  " + intent.getComponent().getClassName() + " -> " + a.getClass().getName());
        System.out.println("loaded:   " + shadowOf(a.webView).getLastLoadedUrl());
        System.out.println("splash:   " + (a.splashView.getVisibility() == View.VISIBLE));
        System.out.println("loader:   " + (a.loaderView.getVisibility() == View.VISIBLE));
        System.out.println("offline:  " + (a.offlineView.getVisibility() == View.VISIBLE));
        // Reads back which drawable resource the splash logo was created from.
        int logo = shadowOf(((ImageView) a.findViewById(R.id.splashLogo)).getDrawable()).getCreatedFromResId();
        System.out.println("logo:     " + a.getResources().getResourceEntryName(logo));
        awaitIconFetch();
        // Prints 1 when nothing has been stored.
        System.out.println("icon:     " + a.getSharedPreferences("app_config", 0).getInt("icon", 1) + " (stored)");
        // Stopping is what applies a stored icon, so the alias is read only afterwards.
        controller.pause().stop();
        System.out.println("launcher: " + enabledAlias() + " (after stop)");
    }
}
