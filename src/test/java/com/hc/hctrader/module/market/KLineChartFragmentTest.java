/*
 * Builds a K-line chart fragment inside a bare host activity and checks what it draws. Setup feeds
 * it thirty day bars of history, then three minute bars dated on the last day, and drains the main
 * looper after each step. One test reads the candle series, the MA legend, the volume series and a
 * drawn pixel. The other changes only the stored cycle setting and expects the fragment to regroup
 * the same bars by week.
 */
package com.hc.hctrader.module.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.lk.a.a.market.KLine;
import com.lk.jgjtrader.R;

import org.achartengine.GraphicalView;
import org.achartengine.chart.CombinedXYChart;
import org.achartengine.model.ColorBarSeries;
import org.achartengine.model.KLineSeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The K-line chart as MarketChartActivity feeds it: day history, then today's minute bars;
 * and a cycle change made in the settings reaching the fragment.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KLineChartFragmentTest {

    /** The chart's host, standing where MarketChartActivity stands. */
    public static class Host extends FragmentActivity implements KLineChartFragment.KLineListener {
        @Override
        public void onDateSelected(String date, double preClose) {
        }

        @Override
        public void onChartReady() {
        }

        @Override
        public void onLongPressStart() {
        }

        @Override
        public void onViewDestroyed() {
        }
    }

    /**
     * Both fields are rebuilt before each test.
     */
    private Host host;
    private KLineChartFragment fragment;

    private static KLine bar(String day, double open, double close, double high, double low, int volume) {
        KLine k = new KLine();
        k.setSymbol(day);
        k.setStartPrice(open);
        k.setEndPrice(close);
        k.setHighestPrice(high);
        k.setLowestPrice(low);
        k.setVolume(volume);
        return k;
    }

    /**
     * 30 rising day bars 2026-01-01 .. 2026-01-30 (bar i: open 100 + i, close 101 + i), today's
     * bar then replaced by three minute bars summing to open 140, close 133, high 141, low 130,
     * volume 60 (a falling bar).
     */
    @Before
    public void chartWithDayBars() {
        AppSettings settings = AppSettings.getInstance();
        // The account is loaded before the cycle and MA values are written, which happens ahead of
        // the fragment's creation.
        settings.loadAccount("kline_test");
        // -1 is the cycle the first test expects to see labelled 日线.
        settings.setKlineCycle(-1);
        // Gives the two averages the legend shows as M5 and M10.
        settings.setKlineMa("5,10");
        host = Robolectric.buildActivity(Host.class).setup().get();
        fragment = new KLineChartFragment();
        // commitNow attaches the fragment at once, so its view exists before any data is fed to
        // it.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();
        fragment.priceFormat = new DecimalFormat("0.00"); // setSymbol takes it from the instrument

        List<KLine> days = new ArrayList<>();
        for (int i = 1; i <= 30; i++) {
            // Every history bar closes above its open, so the only falling candle is the one built
            // from today's minutes.
            days.add(bar(String.format("2026-01-%02d", i), 100 + i, 101 + i, 102 + i, 99 + i, 1000 + i));
        }
        fragment.prependKLines(days);
        // All three minute bars carry 2026-01-30, the last history day, and the tests expect them
        // to replace that day's bar.
        fragment.setKLineData(new ArrayList<>(Arrays.asList(
                bar("2026-01-30", 140, 135, 141, 134, 10),
                bar("2026-01-30", 135, 132, 136, 131, 20),
                bar("2026-01-30", 132, 133, 134, 130, 30))), false, 130);
        // Lets posted redraws and label updates run before the tests read the views.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The chart view is taken as the container's first child.
     */
    private GraphicalView chartIn(int containerId) {
        return (GraphicalView) ((ViewGroup) fragment.getView().findViewById(containerId)).getChildAt(0);
    }

    private String text(int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void dayBarsAndTodaysMinutesAreDrawnAsCandles() {
        GraphicalView view = chartIn(R.id.kLine_layout);
        CombinedXYChart chart = (CombinedXYChart) view.getChart();
        KLineSeries series = (KLineSeries) chart.getDataset().getSeriesAt(0);
        // Thirty, not thirty-three: the minute bars are merged into day 30 rather than appended.
        assertEquals(30, series.getItemCount());
        // X positions count from 1, so 30 is the last bar.
        KLine today = series.getKLineByX(30);
        // Merged bar: first open 140, last close 133, high max(141,136,134)=141, low
        // min(134,131,130)=130, volume 10+20+30=60.
        assertEquals(140.0, today.getStartPrice(), 0);
        assertEquals(133.0, today.getEndPrice(), 0);
        assertEquals(141.0, today.getHighestPrice(), 0);
        assertEquals(130.0, today.getLowestPrice(), 0);
        assertEquals(60, today.getVolume());

        // MA legend of the newest bar: MA5 = (127+128+129+130+133)/5, MA10 = (122+...+130+133)/10.
        assertTrue(text(R.id.kline_ma_indicator), text(R.id.kline_ma_indicator).replaceAll("\\s+", " ").startsWith("M5:129.40 M10:126.70"));
        assertEquals("日线", text(R.id.cycle_indicator));
        assertEquals("2026-01-30", text(R.id.end_date_textview));

        // Volume bars: one per candle, today's in the falling colour.
        ColorBarSeries volumes = (ColorBarSeries) ((CombinedXYChart) chartIn(R.id.volume_layout).getChart())
                .getDataset().getSeriesAt(0);
        assertEquals(30, volumes.getItemCount());
        assertEquals(60.0, volumes.getYByX(30), 0);

        // Drawn, today's falling candle body is filled with the falling colour.
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // 136.5 is midway between the open of 140 and the close of 133, so this point lies inside
        // the candle body.
        double[] p = chart.toScreenPoint(new double[] {30, 136.5});
        // Hex strings make a colour mismatch readable in the failure message.
        assertEquals(Integer.toHexString(host.getResources().getColor(R.color.negative_positive)),
                Integer.toHexString(bitmap.getPixel((int) Math.round(p[0]), (int) Math.round(p[1]))));
    }

    @Test
    public void weekCycleChosenInTheSettingsRegroupsTheBars() {
        // No call reaches the fragment here; the new value must arrive through the settings alone.
        AppSettings.getInstance().setKlineCycle(-2);

        KLineSeries series = (KLineSeries) ((CombinedXYChart) chartIn(R.id.kLine_layout).getChart())
                .getDataset().getSeriesAt(0);
        // 2026-01-01 is a Thursday: weeks Jan 1-3 (or 1-4), then whole weeks up to Jan 30.
        assertEquals("周线", text(R.id.cycle_indicator));
        // The count depends on whether the partial first week ends on Jan 3 or Jan 4.
        assertTrue("week bars: " + series.getItemCount(), series.getItemCount() == 5 || series.getItemCount() == 6);
        KLine last = series.getKLineByX(series.getItemCount());
        assertNotNull(last);
        // A week bar takes the date of its last day.
        assertEquals("2026-01-30", last.getSymbol());
        assertEquals(133.0, last.getEndPrice(), 0); // today's close
        assertEquals(141.0, last.getHighestPrice(), 0); // today's high is the week's high
        KLine first = series.getKLineByX(1);
        // The first week opens at day 1's open, 100 + 1.
        assertEquals(101.0, first.getStartPrice(), 0); // Jan 1 open
    }
}
