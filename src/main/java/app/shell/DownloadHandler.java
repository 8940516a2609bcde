/*
 * Handles downloads started in the web view. Ordinary URLs go to the activity to be opened
 * externally. blob: and data: URLs are instead fetched by injected page script and handed back as
 * base64 through the JavaScript bridge.
 */
package app.shell;

import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;

import pk.talberix.app.ShellActivity;

public final class DownloadHandler implements DownloadListener {
   public final ShellActivity activity;

   public DownloadHandler(ShellActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
      if(!url.startsWith("blob:") && !url.startsWith("data:")) {
         this.activity.openExternal(url);
      } else {
         // Blob and data URLs are read in the page and handed back through the JS bridge
         WebView webView = this.activity.webView;
         String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
         // The URL and the guessed file name are both escaped with toJsLiteral before being put
         // into the script. The script cuts the data URL up to its first comma so that only the
         // base64 payload remains. It falls back to application/octet-stream when the blob has no
         // type, and calls saveFailed if the fetch or the read fails.
         webView.evaluateJavascript("(function(){fetch(" + ShellActivity.toJsLiteral(url) + ").then(function(r){return r.blob()}).then(function(b){var fr=new FileReader();fr.onload=function(){var s=String(fr.result);TalbeRixAndroid.saveFile(s.substring(s.indexOf(',')+1),b.type||'application/octet-stream'," + ShellActivity.toJsLiteral(fileName) + ")};fr.readAsDataURL(b)}).catch(function(){TalbeRixAndroid.saveFailed()})})();", null);
      }

   }
}
