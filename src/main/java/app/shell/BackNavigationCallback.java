package app.shell;

import android.webkit.ValueCallback;

import pk.talberix.app.ShellActivity;

/**
 * Receives the result of a script evaluated in the page. A null result counts as not handled.
 */
public final class BackNavigationCallback implements ValueCallback {
   public final ShellActivity activity;

   public BackNavigationCallback(ShellActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onReceiveValue(Object value) {
      String result = (String)value;
      // A result containing "1" means the page handled the back action itself
      if(result == null || !result.contains("1")) {
         ShellActivity activity;
         // Without page history the activity finishes instead of navigating back.
         if(this.activity.webView.canGoBack()) {
            activity = this.activity;
            activity.webView.goBack();
         } else {
            activity = this.activity;
            activity.finish();
         }
      }

   }
}
