/*
 * Layout-change listener that caps the host's progress dialog at 70% of the visible display width
 * whenever the observed view grows wider than that limit.
 */
package app.ads;

import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;

public final class DialogWidthListener implements View.OnLayoutChangeListener {
   public final BaseActivity activity;

   public DialogWidthListener(BaseActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
      Rect frame = new Rect();
      Window window;
      if (activity.progressDialog != null) {
         Dialog dialog = activity.progressDialog;
         window = dialog != null ? dialog.getWindow() : null;
      } else {
         window = null;
      }

      view.getWindowVisibleDisplayFrame(frame);
      // For example, a 1080-pixel visible frame gives 756, and a view wider than 756 sets the
      // dialog window to 756 wide while keeping its height. Nothing happens when there is no
      // progress dialog.
      float maxWidth = (float)frame.width() * 0.7F;
      if ((float)view.getWidth() > maxWidth && window != null) {
         android.view.WindowManager.LayoutParams params = window.getAttributes();
         window.setLayout((int)maxWidth, params.height);
      }

   }
}
