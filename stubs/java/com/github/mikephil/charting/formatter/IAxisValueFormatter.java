/*
 * The stub charts never call it.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/**
 * Plain stand-in for MPAndroidChart's IAxisValueFormatter (a renderer, not served here): the
 * label of an axis value.
 */
public interface IAxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);
}
