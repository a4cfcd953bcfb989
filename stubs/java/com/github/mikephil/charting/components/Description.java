package com.github.mikephil.charting.components;

/**
 * Plain stand-in for MPAndroidChart's chart Description (a renderer, not served here).
 */
public class Description extends ComponentBase {
}
