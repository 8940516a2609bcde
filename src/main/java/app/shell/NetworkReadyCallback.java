/*
 * When a network becomes available, schedules DispatchTask action 1 after 800 ms. That task
 * reloads only if the offline view is still showing and a network is connected.
 */
package app.shell;

import android.net.ConnectivityManager;
import android.net.Network;

import pk.talberix.app.ShellActivity;

public final class NetworkReadyCallback extends ConnectivityManager.NetworkCallback {
   public final ShellActivity activity;

   public NetworkReadyCallback(ShellActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onAvailable(Network network) {
      this.activity.handler.postDelayed(new DispatchTask(this, 1), 800L);
   }
}
