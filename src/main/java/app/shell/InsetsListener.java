/*
 * Pads a view by the combined system-bar and display-cutout insets and hands the insets on
 * unchanged.
 */
package app.shell;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/**
 * Pads the view by the system bars' and display cutout's insets, so that content drawn edge to
 * edge (API 35+) stays clear of them.
 */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
   @Override
   public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
      // OR-ing the two type masks asks for both kinds of inset in one Insets value.
      Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return insets;
   }
}
