/*
 * Applies one of four view changes on ShellActivity, chosen by the action code. 0 fades the loader
 * in, 1 hides the splash, 2 hides the loader unless loaderShown is set, and any other code removes
 * the splash view.
 */
package app.shell;

import android.view.View;

import pk.talberix.app.ShellActivity;

public final class ViewUpdateTask implements Runnable {
   public final int action;
   public final ShellActivity activity;

   public ViewUpdateTask(ShellActivity activity, int action) {
      this.action = action;
      this.activity = activity;
   }

   @Override
   public final void run() {
      ShellActivity activity = this.activity;
      switch(this.action) {
      case 0:
         // Shows the loader only when the splash is gone, the loader is not already shown and the
         // offline view is not up. The alpha is reset to 0 before the 180 ms fade, so a cancelled
         // earlier animation cannot leave it half visible.
         if(activity.splashHidden && !activity.loaderShown && activity.offlineView.getVisibility() != View.VISIBLE) {
            activity.loaderShown = true;
            activity.loaderView.animate().cancel();
            activity.loaderView.setAlpha(0.0F);
            activity.loaderView.setVisibility(View.VISIBLE);
            activity.loaderView.animate().alpha(1.0F).setDuration(180L).start();
         }
         break;
      case 1:
         activity.hideSplash();
         break;
      case 2:
         if(!activity.loaderShown) {
            activity.loaderView.setVisibility(View.GONE);
         }
         break;
      default:
         activity.splashView.setVisibility(View.GONE);
      }

   }
}
