/*
 * Carries the arguments of a bridge saveFile call, so that the activity's saveBase64File runs from
 * the handler instead of on the JavaScript bridge thread.
 */
package app.shell;

public final class SaveFileTask implements Runnable {
   public final JsBridge bridge;
   public final String base64;
   public final String mimeType;
   public final String fileName;

   public SaveFileTask(JsBridge bridge, String base64, String mimeType, String fileName) {
      this.bridge = bridge;
      this.base64 = base64;
      this.mimeType = mimeType;
      this.fileName = fileName;
   }

   @Override
   public final void run() {
      this.bridge.activity.saveBase64File(this.base64, this.mimeType, this.fileName);
   }
}
