/*
 * Hooks a BackPressCallback into the platform back dispatcher at default priority.
 */
package app.shell;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackRegistrar {
   public static void register(OnBackInvokedDispatcher dispatcher, BackPressCallback callback) {
      dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
   }
}
