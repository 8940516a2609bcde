/*
 * Holds two parallel tables for the 19 icon choices: index i holds the launcher component and the
 * bundled logo for choice i + 1. AppIconConfig.applyIcon reads components and ShellWebViewClient
 * serves logos, both with a hard-coded 19. The two arrays must therefore keep the same order and
 * length.
 */
package app.shell;

import pk.talberix.app.R;

public abstract class IconTable {
   public static final String[] components;
   public static final int[] logos;

   static {
      components = new String[]{"pk.talberix.app.MainActivity", "pk.talberix.app.Icon2", "pk.talberix.app.Icon3", "pk.talberix.app.Icon4", "pk.talberix.app.Icon5", "pk.talberix.app.Icon6", "pk.talberix.app.Icon7", "pk.talberix.app.Icon8", "pk.talberix.app.Icon9", "pk.talberix.app.Icon10", "pk.talberix.app.Icon11", "pk.talberix.app.Icon12", "pk.talberix.app.Icon13", "pk.talberix.app.Icon14", "pk.talberix.app.Icon15", "pk.talberix.app.Icon16", "pk.talberix.app.Icon17", "pk.talberix.app.Icon18", "pk.talberix.app.Icon19"};
      logos = new int[]{R.drawable.logo_1, R.drawable.logo_2, R.drawable.logo_3, R.drawable.logo_4, R.drawable.logo_5, R.drawable.logo_6, R.drawable.logo_7, R.drawable.logo_8, R.drawable.logo_9, R.drawable.logo_10, R.drawable.logo_11, R.drawable.logo_12, R.drawable.logo_13, R.drawable.logo_14, R.drawable.logo_15, R.drawable.logo_16, R.drawable.logo_17, R.drawable.logo_18, R.drawable.logo_19};
   }
}
