/*
 * Mutable row data for a list: title, subtitle and icon for display, a selected flag, and a
 * free-form tag string.
 */
package app.model;

import android.graphics.drawable.Drawable;

public final class NavItem {
   public Drawable icon;
   public String subtitle;
   public String title;
   public boolean selected;
   public String tag;

   public NavItem(String title, String subtitle, Drawable icon, boolean selected, String tag) {
      super();
      this.title = title;
      this.subtitle = subtitle;
      this.icon = icon;
      this.selected = selected;
      this.tag = tag;
   }
}
