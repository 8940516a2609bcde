/*
 * Decides back navigation from a string result. A null result, or one without "1", makes the web
 * view step back in its history, or finishes the activity when there is no history left.
 */
package app.shell;

import android.webkit.ValueCallback;

import pk.talberix.app.ShellActivity;

public final class BackNavigationCallback implements ValueCallback<String> {
   public final ShellActivity activity;

   public BackNavigationCallback(ShellActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onReceiveValue(String result) {
      // A result containing "1" means the page handled the back action itself
      if(result == null || !result.contains("1")) {
         if(this.activity.webView.canGoBack()) {
            this.activity.webView.goBack();
         } else {
            this.activity.finish();
         }
      }

   }
}
