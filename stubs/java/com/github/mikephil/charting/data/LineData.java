/*
 * An index out of range throws here; MPAndroidChart returns null.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for MPAndroidChart's LineData (a renderer, not served here): keeps the line data
 * sets in the order they were added.
 */
public class LineData {

    private final List<LineDataSet> dataSets = new ArrayList<>();

    public LineData() {
    }

    public void addDataSet(LineDataSet dataSet) {
        dataSets.add(dataSet);
    }

    public LineDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }
}
