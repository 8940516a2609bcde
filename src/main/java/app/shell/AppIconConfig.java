/*
 * Picks which of 19 launcher icons the app shows, based on a remote setting. updateFromServer
 * fetches a JSON config and, if that gives no icon, scans a larger script with a regex instead. A
 * choice from 1 to 19 is stored under "icon" in the "app_config" preferences and, unless
 * suppressIconSwitch is set, passed to applyIcon. applyIcon enables the matching entry of
 * IconTable.components and disables the other components. iconUrlPattern is also used by
 * ShellWebViewClient to spot icon image requests.
 */
package app.shell;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public abstract class AppIconConfig {
   public static volatile long lastCheckTime;
   /**
    * When true, updateFromServer still saves the choice but leaves component states alone. It is
    * volatile so that a write from one thread is seen by the thread running the update.
    */
   public static volatile boolean suppressIconSwitch;
   public static final Pattern iconUrlPattern;

   static {
      // Matches http or https URLs whose path is exactly /img/app/choice-N.png, where N has one or
      // two digits, with an optional query; group 1 is N. For example
      // ".../img/app/choice-7.png?v=2" gives 7, while "choice-123.png" does not match.
      iconUrlPattern = Pattern.compile("^https?://[^/]+/img/app/choice-(\\d{1,2})\\.png(\\?.*)?$");
   }

   /**
    * Makes up to two blocking network reads: the config is capped at 64 KiB and the script at 3
    * MiB.
    */
   public static void updateFromServer(Context context) throws UnsupportedEncodingException {
      byte[] config = download("https://shop.example/api/app-config", 65536);
      int icon;
      if(config != null) {
         icon = parseIcon(new String(config, "UTF-8"), true);
      } else {
         icon = -1;
      }

      // Fall back to scanning the store script when the config gives no icon
      if(icon < 0) {
         byte[] store = download("https://shop.example/api/store.js", 3145728);
         if(store != null) {
            icon = parseIcon(new String(store, "UTF-8"), false);
         }
      }

      // Anything outside 1 to 19 is dropped without touching preferences or components, including
      // the -1 that means nothing was found.
      if(icon >= 1 && icon <= 19) {
         context.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putInt("icon", icon).apply();
         if(!suppressIconSwitch) {
            applyIcon(context, icon);
         }
      }

   }

   /**
    * An out-of-range choice falls back to icon 1, the first component. Nothing is written when the
    * target is already the only component that counts as enabled.
    */
   public static void applyIcon(Context context, int icon) {
      String[] components = IconTable.components;
      int checkedIcon = icon < 1 || icon > 19 ? 1 : icon;
      PackageManager packageManager = context.getPackageManager();
      int target = checkedIcon - 1;
      int state = packageManager.getComponentEnabledSetting(new ComponentName(context, components[target]));
      // The default state counts as enabled only for the first component
      boolean alreadyActive;
      if(state != PackageManager.COMPONENT_ENABLED_STATE_ENABLED && (state != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || target != 0)) {
         alreadyActive = false;
      } else {
         alreadyActive = true;
      }

      // The scan stops at the first other component that counts as enabled, because a switch is
      // then needed.
      for(int other = 0; other < 19 && alreadyActive; ++other) {
         if(other != target) {
            int otherState = packageManager.getComponentEnabledSetting(new ComponentName(context, components[other]));
            if(otherState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || otherState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && other == 0) {
               alreadyActive = false;
            }
         }
      }

      if(!alreadyActive) {
         // The new icon is enabled before the others are disabled, so a launcher entry exists
         // throughout.
         packageManager.setComponentEnabledSetting(new ComponentName(context, components[target]), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

         // Each other component is read again and disabled only if it counts as enabled, so
         // components that are already disabled get no write.
         for(int other = 0; other < 19; ++other) {
            if(other != target) {
               ComponentName name = new ComponentName(context, components[other]);
               int otherState = packageManager.getComponentEnabledSetting(name);
               if(otherState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || otherState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && other == 0) {
                  packageManager.setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
               }
            }
         }
      }

   }

   /**
    * Returns the body of a 200 response, or null on any other status, on any exception, or when
    * the body is longer than maxBytes. Both timeouts are 8 seconds.
    */
   public static byte[] download(String url, int maxBytes) {
      HttpURLConnection connection = null;

      InputStream input;
      try {
         connection = (HttpURLConnection)(new URL(url)).openConnection();
         connection.setConnectTimeout(8000);
         connection.setReadTimeout(8000);
         connection.setRequestProperty("User-Agent", "ShopApp/4");
         connection.setRequestProperty("Cache-Control", "no-cache");
         if(connection.getResponseCode() != 200) {
            return null;
         }

         input = connection.getInputStream();
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         byte[] buffer = new byte[8192];
         int total = 0;

         int read;
         boolean complete;
         do {
            read = input.read(buffer);
            if(read <= 0) {
               complete = true;
               break;
            }

            total += read;
            // The total is checked before the write, so an oversized body gives null rather than a
            // truncated prefix. With a maxBytes of 65536, a body of 65537 bytes fails.
            if(total > maxBytes) {
               complete = false;
               break;
            }

            output.write(buffer, 0, read);
         } while(true);

         input.close();
         if(complete) {
            return output.toByteArray();
         }
      } catch (Exception e) {
         return null;
      } finally {
         if(connection != null) {
            connection.disconnect();
         }

      }

      return null;
   }

   /**
    * Returns -1 on any failure. In text mode the key may have a quoted or unquoted value, and only
    * the first match counts. At most two digits are taken, so "appIcon":123 gives 12.
    */
   public static int parseIcon(String text, boolean isJson) {
      try {
         if(isJson) {
            return new JSONObject(text).optInt("appIcon", -1);
         } else {
            Matcher matcher = Pattern.compile("\"appIcon\"\\s*:\\s*\"?(\\d{1,2})").matcher(text);
            if(matcher.find()) {
               return Integer.parseInt(matcher.group(1));
            }
         }
      } catch (Exception e) {
      }

      return -1;
   }
}
