/*
 * Serves as the web view client for a popup created by ShellChromeClient.onCreateWindow. The first
 * non-blank URL the popup starts or tries to open goes to the activity's handleUrlOverride; if
 * that declines, the URL is loaded in the main web view. The popup is then stopped and destroyed
 * later through DispatchTask action 3.
 */
package app.shell;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pk.talberix.app.ShellActivity;

public final class RedirectGuardClient extends WebViewClient {
   public final ShellChromeClient chromeClient;
   public final WebView popupView;
   /**
    * Set once a URL has been forwarded, so that the several callbacks reporting the same
    * navigation act only once.
    */
   public boolean handled = false;

   public RedirectGuardClient(ShellChromeClient chromeClient, WebView popupView) {
      this.chromeClient = chromeClient;
      this.popupView = popupView;
   }

   // Moves the first real URL of a popup window into the main web view and disposes of the popup
   public final void redirect(WebView view, String url) {
      if(!this.handled) {
         if(url != null) {
            if(url.equals("about:blank")) {
               // handled stays false here, so the popup's initial blank page is skipped and a
               // later real URL is still forwarded.
               return;
            }

            this.handled = true;
            ShellActivity activity = this.chromeClient.activity;
            if(!activity.handleUrlOverride(url)) {
               activity.webView.loadUrl(url);
            }

            view.stopLoading();
            // The popup is destroyed through a posted task instead of inside this WebView
            // callback.
            activity.handler.post(new DispatchTask(this, 3));
         }
      }

   }

   @Override
   public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      this.redirect(view, url);
   }

   @Override
   public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      this.redirect(view, url);
      // Both overrides return true, so the popup never loads the URL itself.
      return true;
   }

   @Override
   public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      this.redirect(view, request.getUrl().toString());
      return true;
   }
}
