package com.github.mikephil.charting.components;

/**
 * Plain stand-in for MPAndroidChart's Legend (a renderer, not served here).
 */
public class Legend extends ComponentBase {
}
