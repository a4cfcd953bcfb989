/*
 * Stores settings that nothing reads, since nothing is drawn.
 */
package com.github.mikephil.charting.components;

/**
 * Plain stand-in for MPAndroidChart's ComponentBase (a renderer, not served here): keeps whether
 * the part is shown and its text colour.
 */
public abstract class ComponentBase {

    protected boolean enabled = true;
    protected int textColor;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }
}
