/*
 * Has no getX, unlike MPAndroidChart's Entry.
 */
package com.github.mikephil.charting.data;

/**
 * Plain stand-in for MPAndroidChart's Entry (a renderer, not served here): one point, x and y.
 */
public class Entry {

    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getY() {
        return y;
    }
}
