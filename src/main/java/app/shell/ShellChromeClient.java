/*
 * Serves as the chrome client for the main web view. It backs new-window requests with a throwaway
 * WebView guarded by RedirectGuardClient. It drives the loader and splash from load progress, and
 * connects page file inputs to a system chooser whose pending callback is kept in the activity's
 * filePathCallback.
 */
package app.shell;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import pk.talberix.app.R;
import pk.talberix.app.ShellActivity;

public final class ShellChromeClient extends WebChromeClient {
   public final ShellActivity activity;

   public ShellChromeClient(ShellActivity activity) {
      this.activity = activity;
   }

   @Override
   public final boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
      // The popup is not added to any layout here; it only captures the first URL it is sent to.
      WebView popupView = new WebView(this.activity);
      popupView.setWebViewClient(new RedirectGuardClient(this, popupView));
      ((WebView.WebViewTransport)resultMsg.obj).setWebView(popupView);
      // Sending the message hands the popup to the web view that asked for a window; returning
      // true confirms that a window was created.
      resultMsg.sendToTarget();
      return true;
   }

   @Override
   public final void onProgressChanged(WebView view, int progress) {
      if(progress >= 100) {
         this.activity.hideLoader();
      }

      // At 75 percent the splash is hidden early, but not while reloadPending marks a failed
      // main-frame load.
      if(progress >= 75) {
         if(!this.activity.reloadPending) {
            this.activity.hideSplash();
         }
      }

   }

   @Override
   public final boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
      ShellActivity activity = this.activity;
      // Only one chooser can be pending, so an earlier callback is completed with null and the
      // page is not left waiting.
      if(activity.filePathCallback != null) {
         activity.filePathCallback.onReceiveValue(null);
      }

      activity.filePathCallback = callback;

      Intent intent;
      try {
         intent = params.createIntent();
      } catch (Exception e) {
         // If the params cannot build an intent, it falls back to picking images.
         intent = new Intent(Intent.ACTION_GET_CONTENT);
         intent.setType("image/*");
      }

      intent.addCategory(Intent.CATEGORY_OPENABLE);
      // A missing or empty type is widened to any type.
      if(intent.getType() == null || intent.getType().isEmpty()) {
         intent.setType("*/*");
      }

      if(params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
         intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
      }

      try {
         // The request code routes the result back to filePathCallback.
         activity.startActivityForResult(Intent.createChooser(intent, null), ShellActivity.FILE_CHOOSER_CODE);
         return true;
      } catch (ActivityNotFoundException e) {
         // When no app can handle the chooser, the callback is cleared and completed with null
         // before returning false.
         activity.filePathCallback = null;
         callback.onReceiveValue(null);
         activity.showToast(activity.getString(R.string.no_app));
         return false;
      }
   }
}
