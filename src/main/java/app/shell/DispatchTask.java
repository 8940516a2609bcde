/*
 * Carries one of four small actions, chosen by the action code, so that callers can post them to
 * the activity's handler. Code 0 runs the icon update, 1 reloads the page after a network returns,
 * 2 shows a save-failure toast, and any other code destroys a popup web view. Each branch casts
 * target, so its type must match the code or a ClassCastException follows.
 */
package app.shell;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import pk.talberix.app.R;
import pk.talberix.app.ShellActivity;

public final class DispatchTask implements Runnable {
   public final int action;
   public final Object target;

   public DispatchTask(Object target, int action) {
      this.action = action;
      this.target = target;
   }

   @Override
   public final void run() {
      switch(this.action) {
      case 0:
         try {
            // Any failure of the update is swallowed, so this task does not throw from case 0.
            AppIconConfig.updateFromServer((Context)this.target);
         } catch (Throwable e) {
         }
         break;
      case 1:
         NetworkReadyCallback callback = (NetworkReadyCallback)this.target;
         // Reloads only while the offline view is visible and a network is actually connected.
         if(callback.activity.offlineView.getVisibility() == View.VISIBLE) {
            ConnectivityManager connectivityManager = (ConnectivityManager)callback.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo;
            // getSystemService can return null; a missing manager is treated as no network.
            if(connectivityManager != null) {
               activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            } else {
               activeNetworkInfo = null;
            }

            if(activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
               ShellActivity.reloadPage(callback.activity);
            }
         }
         break;
      case 2:
         ShellActivity activity = ((JsBridge)this.target).activity;
         activity.showToast(activity.getString(R.string.save_failed));
         break;
      // Reached with action 3, which RedirectGuardClient posts once it has handed the popup's URL
      // to the main view.
      default:
         ((RedirectGuardClient)this.target).popupView.destroy();
      }

   }
}
