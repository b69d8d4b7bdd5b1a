/*
 * Holds the attribute id arrays that the custom views pass to obtainStyledAttributes; each
 * position matches the index read from the TypedArray.
 */
package app.settings;

public final class StyleableIds {

    public static final int[] APP_BUTTON_ATTRS = {
        2130968756
    };

    public static final int[] SETTINGS_ITEM_ATTRS = {
        2130968761,
        2130969158
    };

}
