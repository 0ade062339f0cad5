package com.hc.hctrader.module.market.indicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.market.ChartRendererFactory;
import com.hc.hctrader.module.market.indicator.impl.DMA;
import com.hc.hctrader.module.market.indicator.impl.KlineIndicator;
import com.hc.hctrader.module.market.indicator.impl.MACD;
import com.lk.a.a.market.KLine;

import org.achartengine.model.KLineSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Indicators computed from made-up bars: the K-line chart's moving averages over a
 * short window, and DMA with the parameter string the indicator settings save. Expected values are
 * worked out by hand in the comments.
 */
@RunWith(RobolectricTestRunner.class)
public class IndicatorComputationTest {
    private static final double EPS = 1e-9;
    private Resources res;

    @Before
    public void accountSettings() {
        // The Application from the manifest has run AppSettings.init; login loads the account.
        AppSettings.getInstance().loadAccount("indicator_test");
        res = RuntimeEnvironment.getApplication().getResources();
    }

    private static KLine bar(double close) {
        KLine k = new KLine();
        k.setSymbol("2026-01-05");
        k.setStartPrice(close);
        k.setEndPrice(close);
        k.setHighestPrice(close + 1);
        k.setLowestPrice(close - 1);
        k.setVolume(100);
        return k;
    }

    @Test
    public void klineMovingAveragesOverAShortWindow() {
        AppSettings.getInstance().setKlineMa("3,5");
        XYMultipleSeriesDataset ds = new XYMultipleSeriesDataset();
        KlineIndicator ma = new KlineIndicator(
                ChartRendererFactory.createRenderer(res, AppSettings.getInstance().getScale()), ds, res);
        double[] closes = {10, 12, 17, 13};
        for (int i = 0; i < closes.length; i++) {
            ma.getKLineSeries().add(i + 1, bar(closes[i]));
        }
        ma.initData(1);

        XYSeries ma3 = ds.getSeriesAt(1);
        assertEquals(2, ma3.getItemCount());
        assertNull(ma3.getYByX(2)); // fewer than 3 bars up to x = 2
        assertEquals(13.0, ma3.getYByX(3), EPS); // (10 + 12 + 17) / 3
        assertEquals(14.0, ma3.getYByX(4), EPS); // (12 + 17 + 13) / 3
        assertEquals(0, ds.getSeriesAt(2).getItemCount()); // MA5 needs five bars, there are four
    }

    @Test
    public void dmaFollowsTheSavedParameterStringAndANewBar() {
        AppSettings.getInstance().setIndicator("DMA", "3,6,2"); // as IndicatorPopup saves it
        KLineSeries bars = new KLineSeries("");
        for (int x = 1; x <= 10; x++) {
            bars.add(x, bar(x * x)); // closes 1, 4, 9, ..., 100
        }
        XYMultipleSeriesDataset ds = new XYMultipleSeriesDataset();
        ChartIndicator dma = IndicatorFactory.create("DMA", bars,
                ChartRendererFactory.createRenderer(res, AppSettings.getInstance().getScale()), ds, res);
        assertTrue(dma instanceof DMA);
        dma.initData(1);

        // With closes x^2: MA3(x) = x^2 - 2x + 5/3, MA6(x) = x^2 - 5x + 55/6,
        // DDD = (MA3 - MA6) / 3 = x - 2.5 from x = 6; AMA = mean of the last 2 DDD = x - 3.
        XYSeries ddd = ds.getSeriesAt(0);
        XYSeries ama = ds.getSeriesAt(1);
        assertNull(ddd.getYByX(5));
        assertEquals(5, ddd.getItemCount());
        assertEquals(3.5, ddd.getYByX(6), EPS);
        assertEquals(7.5, ddd.getYByX(10), EPS);
        assertEquals(5.0, ama.getYByX(8), EPS);
        assertEquals(7.0, ama.getYByX(10), EPS);

        // A new bar (as a tick adds it) extends both lines by one point.
        bars.add(11, bar(121));
        dma.refreshData(1);
        assertEquals(8.5, ddd.getYByX(11), EPS);
        assertEquals(8.0, ama.getYByX(11), EPS);

        // A name without an indicator class falls back to MACD and makes it the default.
        AppSettings.getInstance().setDefaultIndicator("DMA");
        assertTrue(IndicatorFactory.create("NO_SUCH", bars,
                ChartRendererFactory.createRenderer(res, 1f), new XYMultipleSeriesDataset(), res) instanceof MACD);
        assertEquals("MACD", AppSettings.getInstance().getDefaultIndicator());
    }
}
