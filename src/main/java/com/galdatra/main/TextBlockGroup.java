/*
 * Holds one page's group of points and a bounding box. The constructor deep-copies each FloatPoint
 * from the given list, or starts empty for null, and sets the box inverted (min 1e9, max -1e9) so
 * any real coordinate compared against it replaces those limits.
 */
package com.galdatra.main;

import java.util.ArrayList;

public final class TextBlockGroup
{
    public int pageIndex;
    public ArrayList<FloatPoint> elements;
    public float minX;
    public float minY;
    public float maxX;
    public float maxY;
    
    public TextBlockGroup(final ArrayList list, final int pageIndex) {
        if (list == null) {
            elements = new ArrayList();
        }
        else {
            elements = new ArrayList();
            for (int size = list.size(), i = 0; i < size; ++i) {
                elements.add(new FloatPoint((FloatPoint)list.get(i)));
            }
        }
        this.pageIndex = pageIndex;
        minX = 1.0E9f;
        minY = 1.0E9f;
        maxX = -1.0E9f;
        maxY = -1.0E9f;
    }
}
