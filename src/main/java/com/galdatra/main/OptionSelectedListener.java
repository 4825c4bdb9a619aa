/*
 * Receives the chosen slot index, or -1 when the bar is left without a choice.
 */
package com.galdatra.main;

public interface OptionSelectedListener
{
    void onOptionSelected(final int index);
}
