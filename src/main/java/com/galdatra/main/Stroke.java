package com.galdatra.main;

import android.graphics.RectF;

import java.util.ArrayList;

/**
 * A list of TextBlockGroup items, with scale, rotation, extent and bounds.
 */
public final class Stroke {
    public int width;
    public int height;
    public float offsetX;
    public float offsetY;
    public ArrayList<TextBlockGroup> points;
    public float scaleX;
    public float scaleY;
    public float maxX;
    public float maxY;
    public float minX;
    public float minY;
    public float startX;
    public float startY;
    public float lastX;
    public float lastY;
    public float rotation;
    public int kind;
    public RectF bounds;
    
    public Stroke(final int kind) {
        this.points = new ArrayList<TextBlockGroup>();
        scaleX = 1.0f;
        scaleY = 1.0f;
        // min starts huge and max hugely negative, so the first value taken sets both; with none
        // taken, min stays above max.
        minX = 1.0E9f;
        minY = 1.0E9f;
        maxX = -1.0E9f;
        maxY = -1.0E9f;
        rotation = 0.0f;
        bounds = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
        this.kind = kind;
    }
    
    /**
     * A deep copy of the list, scale, rotation, kind, extent and bounds. width, height, offsets,
     * start and last positions stay 0.
     */
    public Stroke(final Stroke stroke) {
        this.points = new ArrayList<TextBlockGroup>();
        int i = 0;
        for (int size = stroke.points.size(); i < size; ++i) {
            final TextBlockGroup textBlockGroup = (TextBlockGroup) stroke.points.get(i);
            points.add(new TextBlockGroup(textBlockGroup.elements, textBlockGroup.pageIndex));
        }
        scaleX = stroke.scaleX;
        rotation = stroke.rotation;
        scaleY = stroke.scaleY;
        kind = stroke.kind;
        minY = stroke.minY;
        maxY = stroke.maxY;
        minX = stroke.minX;
        maxX = stroke.maxX;
        // A new RectF, so later changes to either copy's bounds do not reach the other.
        bounds = new RectF(stroke.bounds.left, stroke.bounds.top,
                stroke.bounds.right, stroke.bounds.bottom);
    }
}
