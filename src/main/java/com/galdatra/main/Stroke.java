package com.galdatra.main;

import android.graphics.RectF;

import java.util.ArrayList;

/**
 * A list of TextBlockGroup items, with color, scale, extent along the line, min/max and bounds.
 */
public final class Stroke {
    public int row;
    public int lineStart;
    public float left;
    public float top;
    public ArrayList<TextBlockGroup> groups;
    public float scaleX;
    public float scaleY;
    public float maxX;
    public float maxY;
    public float minX;
    public float minY;
    public float size;
    public float trailingGap;
    public float right;
    public float bottom;
    public float extent;
    public int color;
    public RectF bounds;
    
    public Stroke(final int color) {
        this.groups = new ArrayList<TextBlockGroup>();
        scaleX = 1.0f;
        scaleY = 1.0f;
        // min starts huge and max hugely negative, so the first value taken sets both; with none
        // taken, min stays above max.
        minX = 1.0E9f;
        minY = 1.0E9f;
        maxX = -1.0E9f;
        maxY = -1.0E9f;
        extent = 0.0f;
        bounds = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
        this.color = color;
    }
    
    /**
     * A deep copy of the list, scale, extent, color, min/max and bounds. row, lineStart, size,
     * trailingGap and the left, top, right and bottom edges stay 0.
     */
    public Stroke(final Stroke stroke) {
        this.groups = new ArrayList<TextBlockGroup>();
        int i = 0;
        for (int size = stroke.groups.size(); i < size; ++i) {
            final TextBlockGroup textBlockGroup = stroke.groups.get(i);
            groups.add(new TextBlockGroup(textBlockGroup.elements, textBlockGroup.pageIndex));
        }
        scaleX = stroke.scaleX;
        extent = stroke.extent;
        scaleY = stroke.scaleY;
        color = stroke.color;
        minY = stroke.minY;
        maxY = stroke.maxY;
        minX = stroke.minX;
        maxX = stroke.maxX;
        // A new RectF, so later changes to either copy's bounds do not reach the other.
        bounds = new RectF(stroke.bounds.left, stroke.bounds.top,
                stroke.bounds.right, stroke.bounds.bottom);
    }
}
