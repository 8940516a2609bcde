/*
 * Robolectric tests for file downloads and for the JavaScript bridge the page calls to save them.
 * Each test launches the shell as the launcher does and fetches the bridge the activity registered
 * on its WebView. MediaStore saves are caught by registering an output stream on the shadow
 * content resolver before the save. Saves finish on the main looper, so tests idle it before
 * checking bytes and toasts.
 */
package pk.talberix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import app.shell.JsBridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 10 (downloads) and 11 (the TalbeRixAndroid bridge). */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private static final byte[] BYTES = {'h', 'i', 0, (byte) 0xff};

    private ShellActivity a;
    private JsBridge bridge;

    @Before
    public void start() {
        a = Launch.start(Launch.intent(null)).get();
        // The same interface name appears in the script the activity evaluates for data downloads,
        // as the first test checks.
        bridge = (JsBridge) shadowOf(a.webView).getJavascriptInterface("TalbeRixAndroid");
    }

    /** Registers a stream for the next MediaStore insert (given id 1) and returns it. */
    private ByteArrayOutputStream nextDownload() {
        ShadowContentResolver resolver = shadowOf(a.getContentResolver());
        // Reset so that the next insert gets id 1, the id in the URI registered below; otherwise
        // the save's output would not reach this stream.
        resolver.setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        resolver.registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), out);
        return out;
    }

    private String savedName() {
        return shadowOf(a.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME);
    }

    @Test
    public void dataDownloadIsReadByThePageAndSavedToDownloads() {
        ByteArrayOutputStream out = nextDownload();
        String b64 = Base64.encodeToString(BYTES, Base64.NO_WRAP);
        // For a data URL the activity is expected to hand the work to the page: the evaluated
        // script calls saveFile with the Content-Disposition filename, and saveFailed on error.
        shadowOf(a.webView).getDownloadListener().onDownloadStart("data:application/octet-stream;base64," + b64,
                "ua", "attachment; filename=\"note.bin\"", "application/octet-stream", 4);
        String js = shadowOf(a.webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("TalbeRixAndroid.saveFile(") && js.contains("'note.bin'"));
        assertTrue(js, js.contains("TalbeRixAndroid.saveFailed()"));

        // Plays the page's part by calling the bridge with the same Base64 text the evaluated
        // script would pass.
        bridge.saveFile(b64, "application/octet-stream", "note.bin");
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(BYTES, out.toByteArray());
        assertEquals("note.bin", savedName());
        assertEquals(a.getString(R.string.saved_to, "note.bin"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void httpDownloadOpensInAnOutsideApp() {
        // An https download is not fetched in the app; the test expects an ACTION_VIEW intent for
        // the same URL.
        shadowOf(a.webView).getDownloadListener().onDownloadStart("https://cdn.example/f.pdf",
                "ua", "", "application/pdf", 10);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.parse("https://cdn.example/f.pdf"), sent.getData());
    }

    @Test
    public void bridgeSanitizesNamesReportsFailuresAndGivesItsVersion() {
        ByteArrayOutputStream out = nextDownload();
        // Base64.DEFAULT may add a line break where NO_WRAP does not, so the bridge must decode
        // either form.
        bridge.saveFile(Base64.encodeToString(BYTES, Base64.DEFAULT), "text/plain", "a/b:c.txt");
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(BYTES, out.toByteArray());
        // Slash and colon are each replaced by an underscore, giving a_b_c.txt.
        assertEquals("a_b_c.txt", savedName());
        assertEquals(a.getString(R.string.saved_to, "a_b_c.txt"), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // Text that is not Base64 must end in the save_failed toast rather than an exception.
        bridge.saveFile("not base64!", "text/plain", "x.txt");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        bridge.saveFailed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
        // Matches the TalbeRixApp/4 suffix that the user-agent check in LaunchTest expects.
        assertEquals(4, bridge.version());
    }

    @Test
    public void onApi28TheSaveWaitsForTheStoragePermission() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field shared by the whole test JVM, so it is forced to 28 here and
        // put back in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            // Called directly rather than through the bridge; at API 28 it must ask for
            // WRITE_EXTERNAL_STORAGE first and show no toast until the answer arrives.
            a.saveBase64File(Base64.encodeToString(BYTES, Base64.DEFAULT), "text/plain", "p:1.txt");
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
            assertNull(ShadowToast.getTextOfLatestToast());

            shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The permissions array is empty, so the save must resume from the stored arguments on
            // the grant result alone and write p_1.txt into the public Downloads folder.
            a.onRequestPermissionsResult(12, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
            File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "p_1.txt");
            assertArrayEquals(BYTES, Files.readAllBytes(saved.toPath()));
            assertEquals(a.getString(R.string.saved_to, "p_1.txt"), ShadowToast.getTextOfLatestToast());

            // Queues a save by hand so the denial path has something to drop; it must toast
            // save_failed and clear the field.
            a.pendingSaveArgs = new String[] {"aGk=", "text/plain", "q.txt"};
            a.onRequestPermissionsResult(12, new String[0], new int[] {PackageManager.PERMISSION_DENIED});
            assertEquals(a.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
            assertNull(a.pendingSaveArgs);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
