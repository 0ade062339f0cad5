/*
 * Lookup tables; barWidths is indexed by the saved K-line zoom level when renderer bar width is
 * set.
 */
package com.hc.hctrader.module.market.indicator;

public interface IndicatorTables {
    float[] barWidths = new float[]{0.5f, 1, 4, 5, 7, 9, 12};
    float[] scaleSteps = new float[]{0, 0.5f, 0.8f, 1f, 2f, 3f, 4f};
}
