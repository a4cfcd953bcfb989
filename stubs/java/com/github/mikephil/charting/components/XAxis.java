/*
 * Has only the BOTTOM position, unlike MPAndroidChart.
 */
package com.github.mikephil.charting.components;

/**
 * Plain stand-in for MPAndroidChart's XAxis (a renderer, not served here): keeps its position.
 */
public class XAxis extends AxisBase {

    /** Where the axis is drawn. */
    public enum XAxisPosition {
        BOTTOM
    }

    private XAxisPosition position;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
