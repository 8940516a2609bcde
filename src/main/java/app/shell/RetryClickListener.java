/*
 * Click listener that asks the ShellActivity it was built with to reload its page through the
 * static ShellActivity.reloadPage.
 */
package app.shell;

import android.view.View;

import pk.talberix.app.ShellActivity;

public final class RetryClickListener implements View.OnClickListener {
   public final ShellActivity activity;

   public RetryClickListener(ShellActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      // Every click reloads the page, whatever view was tapped.
      ShellActivity.reloadPage(this.activity);
   }
}
