/*
 * Stores each look setting and never reads it, since nothing is drawn, where MPAndroidChart's
 * LineDataSet renders with them.
 */
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * Plain stand-in for MPAndroidChart's LineDataSet (a renderer, not served here): keeps its entries,
 * its label and the look the app gives it.
 */
public class LineDataSet {

    /** How the line joins its points. */
    public enum Mode {
        /**
         * Only this mode exists here; MPAndroidChart also has LINEAR, STEPPED and
         * HORIZONTAL_BEZIER.
         */
        CUBIC_BEZIER
    }

    private final List<Entry> entries;
    private final String label;
    private float lineWidth;
    private float circleRadius;
    private float circleHoleRadius;
    private boolean drawCircles = true;
    private boolean drawValues = true;
    private boolean drawFilled;
    private int color;
    private int circleColor;
    private int highLightColor;
    private int fillColor;
    private Drawable fillDrawable;
    private Mode mode;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    public void setCircleHoleRadius(float radius) {
        circleHoleRadius = radius;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setFillDrawable(Drawable drawable) {
        fillDrawable = drawable;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }
}
