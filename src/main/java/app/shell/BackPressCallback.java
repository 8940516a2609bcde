/*
 * Forwards each back-invoked event from the platform to the activity's handleBack. It is
 * registered through BackCallbackRegistrar.
 */
package app.shell;

import android.window.OnBackInvokedCallback;

import pk.talberix.app.ShellActivity;

public final class BackPressCallback implements OnBackInvokedCallback {
   public final ShellActivity activity;

   public BackPressCallback(ShellActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onBackInvoked() {
      this.activity.handleBack();
   }
}
