package app.shell;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackRegistrar {
   public static void register(OnBackInvokedDispatcher dispatcher, BackPressCallback callback) {
      // Priority 0 is the default priority for back callbacks.
      dispatcher.registerOnBackInvokedCallback(0, callback);
   }
}
