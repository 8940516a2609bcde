/*
 * Wraps the runtime storage permission. The check returns a PackageManager grant constant, and
 * requests are made with request code 12.
 */
package app.shell;

import android.Manifest;

import pk.talberix.app.ShellActivity;

public abstract class PermissionHelper {
   public static int checkStoragePermission(ShellActivity activity) {
      return activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
   }

   public static void requestStoragePermission(ShellActivity activity, String[] permissions) {
      activity.requestPermissions(permissions, 12);
   }
}
