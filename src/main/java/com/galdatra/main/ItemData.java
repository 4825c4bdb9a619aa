/*
 * Holder for a list item's icon bitmap, title, subtitle and path, with plain getters and setters
 * and no checks. Each field stays null until it is set.
 */
package com.galdatra.main;

import android.graphics.Bitmap;

public final class ItemData {
    public final String getTitle() {
        return title;
    }

    public final void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final Bitmap getIcon() {
        return icon;
    }

    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final String getPath() {
        return path;
    }

    private Bitmap icon;
    private String title;
    private String subtitle;
    private String path;
}
