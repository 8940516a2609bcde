/*
 * Drives the activity's WebChromeClient file chooser with a hand-built FileChooserParams, then
 * feeds picker results back through onActivityResult and checks what the page's callback receives.
 * The callback is answers::add, so each answer lands at the index of its choose call. The request
 * code is always taken from the last activity started for a result, so each result goes back to
 * the chooser that is waiting for it.
 */
package pk.talberix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Job 9: file upload through the page's file input. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private ShellActivity a;
    /**
     * Every value handed back to the page, in order; a null entry means the choice was cancelled
     * or could not be offered.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void start() {
        a = Launch.start(Launch.intent(null)).get();
    }

    /** The page's file input, as the WebView hands it over. */
    private boolean choose(int mode) {
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // Returns the client's own answer: true once it has taken the request, false when no
        // chooser can be shown.
        return shadowOf(a.webView).getWebChromeClient().onShowFileChooser(a.webView, answers::add, params);
    }

    @Test
    public void pickedFilesReachThePage() {
        assertTrue(choose(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
        // The started intent is a chooser that wraps the real picker in EXTRA_INTENT, so the
        // multiple flag is checked on the inner intent.
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        Intent picker = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Uri one = Uri.parse("content://files/1"), two = Uri.parse("content://files/2");
        // In multiple mode, picks arrive as ClipData items rather than as data; both items must
        // come back in the same order.
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        Intent picked = new Intent();
        picked.setClipData(clip);
        a.onActivityResult(chooser.requestCode, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[] {one, two}, answers.get(0));

        // In single mode the one URI comes back through setData with no ClipData, and it becomes
        // the second answer.
        choose(WebChromeClient.FileChooserParams.MODE_OPEN);
        a.onActivityResult(shadowOf(a).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK,
                new Intent().setData(one));
        assertArrayEquals(new Uri[] {one}, answers.get(1));
    }

    @Test
    public void cancelOrNoChooserAnswersNull() {
        choose(WebChromeClient.FileChooserParams.MODE_OPEN);
        a.onActivityResult(shadowOf(a).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        // With checkActivities on, Robolectric refuses to start an intent that no activity
        // resolves, so the chooser cannot open.
        shadowOf(a.getApplication()).checkActivities(true);
        // Even when it returns false, the client still answers null and shows the no_app toast,
        // which the next three checks expect.
        assertFalse(choose(WebChromeClient.FileChooserParams.MODE_OPEN));
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
        assertEquals(a.getString(R.string.no_app), ShadowToast.getTextOfLatestToast());
    }
}
