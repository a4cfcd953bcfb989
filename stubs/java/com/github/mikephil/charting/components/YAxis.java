package com.github.mikephil.charting.components;

/**
 * Plain stand-in for MPAndroidChart's YAxis (a renderer, not served here).
 */
public class YAxis extends AxisBase {
}
