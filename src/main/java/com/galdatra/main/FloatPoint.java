/*
 * A mutable pair of float coordinates. The second constructor copies x and y from another point
 * into a new object.
 */
package com.galdatra.main;

public final class FloatPoint {
    public float x;
    public float y;
    
    public FloatPoint(final float x, final float y) {
        this.x = x;
        this.y = y;
    }
    
    public FloatPoint(final FloatPoint floatPoint) {
        x = floatPoint.x;
        y = floatPoint.y;
    }
}
