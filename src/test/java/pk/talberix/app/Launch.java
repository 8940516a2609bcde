package pk.talberix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric, its host here, as Android's launcher does, and prints what it
 * shows. Not part of the default test run:
 * {@code mvn -q test -Dtest=Launch [-Durl=https://store.example/p/1]}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** The launcher's MAIN / LAUNCHER intent, or a VIEW intent for url, resolved as Android does. */
    public static Intent intent(String url) {
        Intent intent = url == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage("pk.talberix.app");
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0).get(0).activityInfo;
        return intent.setComponent(new ComponentName(info.packageName, info.name));
    }

    /** Creates, starts and resumes the Activity the intent resolves to, and runs the main looper. */
    public static ActivityController<ShellActivity> start(Intent intent) {
        ActivityController<ShellActivity> controller =
                Robolectric.buildActivity(ShellActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void run() {
        Intent intent = intent(System.getProperty("url"));
        ShellActivity a = start(intent).get();
        System.out.println("started:  " + intent.getComponent().getClassName() + " -> " + a.getClass().getName());
        System.out.println("loaded:   " + shadowOf(a.webView).getLastLoadedUrl());
        System.out.println("splash:   " + (a.splashView.getVisibility() == View.VISIBLE));
        System.out.println("loader:   " + (a.loaderView.getVisibility() == View.VISIBLE));
        System.out.println("offline:  " + (a.offlineView.getVisibility() == View.VISIBLE));
        int logo = shadowOf(((ImageView) a.findViewById(R.id.splashLogo)).getDrawable()).getCreatedFromResId();
        System.out.println("logo:     " + a.getResources().getResourceEntryName(logo));
    }
}
