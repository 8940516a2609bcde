/*
 * Exposes methods that page JavaScript can call; saveFile and saveFailed match the calls made by
 * the injected download scripts. JavaScript interface calls arrive on a WebView background thread,
 * so both methods post their work to the activity's handler.
 */
package app.shell;

import android.webkit.JavascriptInterface;

import pk.talberix.app.ShellActivity;

public final class JsBridge {
   public final ShellActivity activity;

   public JsBridge(ShellActivity activity) {
      this.activity = activity;
   }

   @JavascriptInterface
   public void adminState(boolean isAdmin) {
   }

   @JavascriptInterface
   public void notifySettings() {
   }

   @JavascriptInterface
   public void saveFailed() {
      this.activity.handler.post(new DispatchTask(this, 2));
   }

   @JavascriptInterface
   public void saveFile(String base64, String mimeType, String fileName) {
      this.activity.handler.post(new SaveFileTask(this, base64, mimeType, fileName));
   }

   @JavascriptInterface
   public int version() {
      // Reports a fixed interface version to the page.
      return 4;
   }
}
