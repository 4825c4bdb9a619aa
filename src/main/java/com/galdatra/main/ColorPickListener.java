/*
 * Callback that receives a picked color along with an int mode.
 */
package com.galdatra.main;

public interface ColorPickListener {
    public void onColorPicked(int color, int mode);
}
