/*
 * Plain data holder for one settings row; its fields are public and mutable, so an adapter can
 * change checked in place. The constructors chain down, with icon defaulting to 0 and showDivider
 * to true.
 */
package com.calrelix.emdm.pcpchild.setting;

/**
 * One row of the settings list.
 */
public class SettingItem {

    /** type: 0 section header, 1 row with a switch, 2 plain row */
    public int type;
    /** string resource id of the title; also the row's key */
    public int title;
    /** drawable resource id of the icon, 0 for none */
    public int icon;
    /** whether the row's switch is on */
    public boolean checked;
    /** whether a divider follows the row; the last row of a section has none */
    public boolean showDivider;

    public SettingItem(int type, int title) {
        this(type, title, 0);
    }

    public SettingItem(int type, int title, int icon) {
        this(type, title, icon, true);
    }

    public SettingItem(int type, int title, int icon, boolean showDivider) {
        this.type = type;
        this.title = title;
        this.icon = icon;
        this.showDivider = showDivider;
    }
}
