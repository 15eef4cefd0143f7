package com.telnevia.polygon.objects;

/**
 * One share target: the label and icon ShareAdapter shows.
 */
public class ShareItem {
    public String title;
    public int iconResId;

    public ShareItem(String title, int iconResId) {
        this.title = title;
        this.iconResId = iconResId;
    }
}
