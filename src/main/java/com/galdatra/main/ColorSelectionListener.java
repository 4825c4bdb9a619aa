package com.galdatra.main;

/**
 * Called once the user confirms a stroke width, with the widthType the dialog was opened with.
 */
public abstract interface ColorSelectionListener {
    
    public abstract void onWidthSelected(float strokeWidth, int widthType);
}
