package com.galdatra.main;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

public final class ImageItem
{
    public long lastAccessTime;
    public RectF bounds;
    public Bitmap bitmap;
    public String path;
    public int index;
    public float scale;
    public boolean selected;
    public PointF anchor;
    public String thumbnailPath;
    public boolean isFolder;
    public int cacheSlot;
    public boolean loaded;
    public boolean modified;
    public boolean pinned;
    public boolean hidden;
    
    public ImageItem(final String s, final PointF anchor, final float scale, final Bitmap bitmap, final RectF bounds) {
        // A null s throws here. thumbnailPath is the sanitized path with ".jpg" under
        // bookmarkIconsDir.
        path = new String(s);
        thumbnailPath = String.valueOf(GaldatraStorage.bookmarkIconsDir) + "/" + GaldatraStorage.sanitizeFileName(path) + ".jpg";
        // isFolder comes from GaldatraStorage.isUrl, not from the file system.
        isFolder = GaldatraStorage.isUrl(s);
        this.anchor = anchor;
        this.scale = scale;
        this.bitmap = bitmap;
        this.bounds = bounds;
        loaded = false;
        modified = false;
        pinned = false;
        hidden = false;
        cacheSlot = -1;
        lastAccessTime = 0L;
    }
}
