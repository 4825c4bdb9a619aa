package com.galdatra.main;

/**
 * Called once the user confirms a stroke width, with the color to draw in.
 */
public abstract interface ColorSelectionListener {
    
    public abstract void onColorSelected(float strokeWidth, int color);
}
