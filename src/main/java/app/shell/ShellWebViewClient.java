/*
 * Ties page loading to the activity's splash, loader and offline views. onPageStarted clears
 * reloadPending and schedules the loader. A main-frame error sets reloadPending, keeps the failing
 * URL in startUrl and shows the offline view, so the following onPageFinished keeps that view
 * instead of hiding it. The client also injects download-routing script, serves bundled logos for
 * icon-choice URLs, recreates the activity after renderer crashes up to a limit, and sends
 * navigation to handleUrlOverride.
 */
package app.shell;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.InputStream;
import java.util.regex.Matcher;

import pk.talberix.app.R;
import pk.talberix.app.ShellActivity;

public final class ShellWebViewClient extends WebViewClient {
   public final ShellActivity activity;

   public ShellWebViewClient(ShellActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onPageFinished(WebView view, String url) {
      ShellActivity activity = this.activity;
      activity.hideLoader();
      // Removes the tap highlight on every page; the catch means a page without a head does not
      // raise a script error.
      view.evaluateJavascript("(function(){try{var s=document.createElement('style');s.textContent='*{-webkit-tap-highlight-color:transparent}';document.head.appendChild(s);}catch(e){}})()", null);
      if(activity.reloadPending) {
         ShellActivity.showOffline(activity);
      } else {
         activity.offlineView.setVisibility(View.GONE);
         // startUrl holds a failed URL only until a load completes.
         activity.startUrl = null;
      }

      activity.hideSplash();
      // Routes blob/data downloads triggered by anchors through the JS bridge
      view.evaluateJavascript("(function(){if(window.__tkHook)return;window.__tkHook=1;var oc=HTMLAnchorElement.prototype.click;function save(a){var h=a.href||'';if(!a.hasAttribute('download')||!(h.indexOf('blob:')===0||h.indexOf('data:')===0))return false;fetch(h).then(function(r){return r.blob()}).then(function(b){var fr=new FileReader();fr.onload=function(){var s=String(fr.result);TalbeRixAndroid.saveFile(s.substring(s.indexOf(',')+1),b.type||'application/octet-stream',a.getAttribute('download')||'download')};fr.readAsDataURL(b)}).catch(function(){TalbeRixAndroid.saveFailed()});return true}HTMLAnchorElement.prototype.click=function(){if(save(this))return;return oc.apply(this,arguments)};document.addEventListener('click',function(e){var a=e.target&&e.target.closest?e.target.closest('a[download]'):null;if(a&&save(a))e.preventDefault()},true)})();", null);
      // Writes cookies to persistent storage after each page, so they are not lost if the process
      // ends.
      CookieManager.getInstance().flush();
   }

   @Override
   public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      ShellActivity activity = this.activity;
      activity.reloadPending = false;
      // The loader is scheduled only once the splash is gone. Removing the task before posting it
      // keeps at most one pending and restarts the 350 ms delay on each new page.
      if(activity.splashHidden) {
         Handler handler = activity.handler;
         ViewUpdateTask task = activity.showLoaderTask;
         handler.removeCallbacks(task);
         handler.postDelayed(task, 350L);
      }

   }

   @Override
   public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      long now = SystemClock.elapsedRealtime();
      int restarts;
      // A crash within 60 seconds of the previous one adds to the count, and a longer gap resets
      // it to 1. For crashes at 0, 20, 40 and 55 seconds the counts are 1 to 4, so the fourth
      // shows the crash screen instead of recreating.
      if(now - ShellActivity.lastRetryTime < 60000L) {
         restarts = ShellActivity.retryCount + 1;
      } else {
         restarts = 1;
      }

      ShellActivity.retryCount = restarts;
      ShellActivity.lastRetryTime = now;
      ShellActivity activity = this.activity;
      activity.needsRecreate = true;
      if(ShellActivity.retryCount <= 3) {
         activity.recreate();
         // Returning true tells WebView that the crash was handled, so the app process is not
         // killed.
         return true;
      } else {
         ((TextView)activity.findViewById(R.id.offTitle)).setText(R.string.crash_title);
         ((TextView)activity.findViewById(R.id.offBody)).setText(R.string.crash_body);
         ShellActivity.showOffline(activity);
         return true;
      }
   }

   @Override
   public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      WebResourceResponse response = null;
      // Serves bundled logos for the app icon choice images
      if(url != null && url.indexOf("/img/app/") >= 0) {
         Matcher matcher = AppIconConfig.iconUrlPattern.matcher(url);
         if(matcher.matches()) {
            try {
               // Group 1 has at most two digits, so only 0 and values above 19 need rejecting;
               // choice 5 reads logos[4]. Each served logo is labelled image/webp whatever the
               // .png name says.
               int icon = Integer.parseInt(matcher.group(1));
               if(icon >= 1 && icon <= 19) {
                  InputStream stream = this.activity.getResources().openRawResource(IconTable.logos[icon - 1]);
                  response = new WebResourceResponse("image/webp", null, stream);
               }
            } catch (Exception e) {
            }
         }
      }

      // Requests not served from resources fall through to normal loading.
      return response == null ? super.shouldInterceptRequest(view, url) : response;
   }

   @Override
   public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      return this.activity.handleUrlOverride(url);
   }

   @Override
   public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return this.activity.handleUrlOverride(request.getUrl().toString());
   }

   @Override
   public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // The two error callbacks are split by API level so that each failure is handled once: this
      // one below 23, and the request-based one from 23 on.
      if(Build.VERSION.SDK_INT < 23) {
         ShellActivity activity = this.activity;
         activity.reloadPending = true;
         activity.startUrl = failingUrl;
         ShellActivity.showOffline(activity);
      }

   }

   @Override
   public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      if(Build.VERSION.SDK_INT >= 23) {
         // Subresource failures are ignored; only main-frame errors switch to the offline view.
         if(request.isForMainFrame()) {
            ShellActivity activity = this.activity;
            activity.reloadPending = true;
            activity.startUrl = request.getUrl().toString();
            ShellActivity.showOffline(activity);
         }

      }
   }
}
