/*
 * Holds one displayed item: its path or web address, its bitmap, its placement through anchor,
 * scale and bounds, and flags for loading, thumbnails, visibility and timed refresh. The
 * constructor derives the thumbnail file location and the web-page flag from the path and starts
 * every flag cleared.
 */
package com.galdatra.main;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

public final class ImageItem
{
    public long lastRefreshTime;
    public RectF bounds;
    public Bitmap bitmap;
    public String path;
    public int index;
    public float scale;
    public boolean pageStarted;
    public PointF anchor;
    public String thumbnailPath;
    public boolean isWebPage;
    public int refreshMinutes;
    public boolean thumbnailChanged;
    public boolean loading;
    public boolean thumbnailSaved;
    public boolean visible;
    
    public ImageItem(final String path, final PointF anchor, final float scale, final Bitmap bitmap, final RectF bounds) {
        // A null path throws here. thumbnailPath is the sanitized path with ".jpg" under
        // bookmarkIconsDir.
        this.path = new String(path);
        // The copy means the stored path is a separate String instance from the caller's.
        thumbnailPath = String.valueOf(GaldatraStorage.bookmarkIconsDir) + "/" + GaldatraStorage.sanitizeFileName(path) + ".jpg";
        // isWebPage comes from GaldatraStorage.isUrl, not from the file system.
        isWebPage = GaldatraStorage.isUrl(path);
        // anchor, bitmap and bounds are kept by reference, so changes to the caller's objects show
        // through here.
        this.anchor = anchor;
        this.scale = scale;
        this.bitmap = bitmap;
        this.bounds = bounds;
        thumbnailChanged = false;
        loading = false;
        thumbnailSaved = false;
        visible = false;
        // refreshMinutes starts at -1 and lastRefreshTime at 0.
        refreshMinutes = -1;
        lastRefreshTime = 0L;
    }
}
