/*
 * Shows one investor's trading details on three swipeable pages: open positions and pending orders
 * with a capital summary, a list of trade records, and a set of statistics charts. The investor id
 * comes from the launching intent, and the screen closes when it is missing. Background AsyncTasks
 * fetch data through RemoteApiClient and either store it in activity fields or return it to
 * onPostExecute, which fills adapters and charts on the UI thread. The first page is polled every
 * ten seconds through a scheduled future, which is cancelled on pause and on every page change.
 * The other two pages fetch on their first selection, and pull-to-refresh or the refresh buttons
 * fetch again.
 */
package com.hc.hctrader.module.trademaster;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.hc.hctrader.BaseBizActivity;
import com.hc.hctrader.module.capital.BaseCapitalDialogFragment;
import com.hc.hctrader.module.custom.RefreshListView;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.api.RemoteApiClient;
import com.lk.api.ServiceException;
import com.lk.model.Commission;
import com.lk.model.ContestRank;
import com.lk.model.Holding;
import com.lk.model.Instrument;
import com.lk.model.OrderRecord;
import com.lk.model.Portfolio;
import com.lk.model.StrategyOrder;
import com.lk.model.Statistics;
import com.lk.base.quote.Session;
import com.lk.a.a.market.TradeRecord2;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.base.quote.util.TimeUtils;
import com.lk.jgjtrader.R;

import java.io.IOException;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.ColorBarSeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONException;

/**
 * Implements View.OnClickListener so that a single onClick serves the action bar back button, the
 * position list header and the five chart refresh buttons.
 */
public class InvestorInfoActivity extends BaseBizActivity implements View.OnClickListener {

    private TextView totalVolumeText;
    private FrameLayout profitLossCurveContainer;
    private FrameLayout varietyProfitLossContainer;
    private FrameLayout investmentProportionContainer;
    private Button refreshProfitLossCurveButton;
    private Button refreshVarietyButton;
    private Button refreshInvestmentButton;
    private TextView profitLossCurveTitle;
    private TextView varietyProfitLossTitle;
    private TextView investmentProportionTitle;
    private FrameLayout bullBearProfitContainer;
    private FrameLayout bullBearLossContainer;
    private FrameLayout bullProfitLossContainer;
    private FrameLayout bearProfitLossContainer;
    private Button refreshBullBearButton;
    private Button refreshComparisonProfitLossButton;
    private LinearLayout bullBearContainer;
    private LinearLayout comparisonProfitLossContainer;
    private TextView bullBearTitle;
    private TextView comparisonProfitLossTitle;
    /**
     * Created on the first header click and reused after that; refreshCapitalDialog pushes fresh
     * capital into it only while it is visible.
     */
    private BaseCapitalDialogFragment capitalDialog;
    /**
     * Handle to the repeating position poll. It is replaced each time the first page is shown and
     * cancelled before a new one is scheduled, so at most one poll started here is kept.
     */
    private ScheduledFuture<?> refreshFuture;
    private ImageView cursorView;
    private RadioGroup tabGroup;
    private ViewPager viewPager;
    /**
     * The three page roots in tab order; the pager adapter hands out these same instances by index
     * instead of inflating new ones.
     */
    private List<View> pageViews;
    /**
     * positionList, entrustList and capitalList are written on PositionTask's background thread
     * and read on the UI thread after onPostExecute; each stays null until its first successful
     * fetch.
     */
    private List<StrategyOrder> positionList;
    private List<OrderRecord> entrustList;
    private List<Portfolio> capitalList;
    private RecyclerView positionRecyclerView;
    private PositionOrderAdapter positionAdapter;
    private TextView emptyPositionText;
    /**
     * -1 marks a missing intent extra; onCreate closes the screen in that case and onResume skips
     * polling.
     */
    private int userId;
    private TextView actionBarTitle;
    private TextView equityText;
    private TextView availableText;
    private TextView profitLossText;
    /**
     * The list handed to TradeRecordAdapter. TradeRecordTask later reassigns this field, but the
     * adapter keeps the list it was built with and is refilled through clear and addAll.
     */
    private List<Statistics> tradeRecords;
    private TradeRecordAdapter tradeRecordAdapter;
    private TextView tradeRecordNullText;
    private RefreshListView tradeRecordList;
    private TextView totalProfitLossText;
    private TextView totalCommissionText;
    /**
     * The length of this array sets the number of tabs, the pager page count and the cursor width.
     */
    private String[] tabTitles = {"持仓信息", "成交记录", "交易统计"};

    @Override
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onCreate(Bundle savedInstanceState) {

        // initViews runs before the id is read so that every view field exists before any task can
        // finish and touch it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_investor_info);

        initViews();

        // The intent extra defaults to -1 when it is absent, and -1 counts as "no investor".
        userId = getIntent().getIntExtra("userId", -1);
        if (userId != -1) {
            // Only the header info is fetched here. Positions start from onResume's poll, and the
            // other pages wait until they are selected.
            new BasicInfoTask().execute(userId);
        } else {
            // The screen closes and a failure notice is shown, so none of the tasks is ever
            // started.
            finish();
            appManager.showMessage("高手资料获取失败，请稍后重试...");
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The poll starts only while the first page is showing, because the other pages do not
        // display positions. Delay 0 fetches at once, then every 10 * 1000 ms.
        if (viewPager.getCurrentItem() == 0 && userId != -1) {
            refreshFuture = appManager.scheduleRepeating(new TimerTask() {
                @Override
                public void run() {
                    // Each tick builds a new PositionTask because an AsyncTask instance can be
                    // executed only once.
                    new PositionTask().execute(userId);
                }
            }, 0, 10 * 1000);
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Stops the ten-second poll while the activity is off screen; cancel(true) also interrupts
        // a tick that is already running.
        refreshFuture.cancel(true);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @SuppressLint("InflateParams") private void initViews() {

        cursorView = (ImageView) findViewById(R.id.view_cursor);
        tabGroup = (RadioGroup) findViewById(R.id.radiogroup_investor_info);
        viewPager = (ViewPager) findViewById(R.id.viewpager_investor_info);

        // 设置游标图片宽度为屏幕宽度 1/3
        DisplayMetrics metrics = new DisplayMetrics();
        // Reads the screen width to size the tab cursor. Example: 1080 px split over three titles
        // gives 360 px per tab.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int partWidth = screenWidth / tabTitles.length;
        ViewGroup.LayoutParams layoutParams = cursorView.getLayoutParams();
        layoutParams.width = partWidth;
        cursorView.setLayoutParams(layoutParams);

        // 初始化 tab 标题
        tabGroup.removeAllViews();

        RadioButton radioButton;

        LayoutInflater inflater = LayoutInflater.from(this);
        // Radio ids are set to 0, 1 and 2, so a checked id doubles as both the pager index and the
        // child index in tabGroup.
        for (int i = 0; i < tabTitles.length; i++) {
            radioButton = (RadioButton) inflater.inflate(R.layout.item_radiogroup_investor,
                    null);
            radioButton.setId(i);
            radioButton.setText(tabTitles[i]);
            // Each tab gets exactly one third of the width, which keeps the cursor aligned under
            // it.
            radioButton.setLayoutParams(new ViewGroup.LayoutParams(partWidth, ViewGroup.LayoutParams.MATCH_PARENT));

            tabGroup.addView(radioButton);

        }

        // The first tab is checked before setupTabListeners installs the check listener, so this
        // initial check plays no cursor animation.
        tabGroup.check(0);

        pageViews = new ArrayList<>();

        View positionOrderCapitalView = inflater.inflate(R.layout.layout_investor_info_position_order_capital, null);
        View tradeRecordView = inflater.inflate(R.layout.layout_investor_info_trade_record, null);
        View transactionStatisticsView = inflater.inflate(R.layout.layout_investor_info_trade_statistics, null);

        pageViews.add(positionOrderCapitalView);
        pageViews.add(tradeRecordView);
        pageViews.add(transactionStatisticsView);

        // The pages live in pageViews for the activity's whole life. instantiateItem attaches an
        // existing view, destroyItem only detaches it, and isViewFromObject can compare by
        // identity because instantiateItem returns the view itself.
        PagerAdapter pagerAdapter = new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }

            @Override
            public int getCount() {
                return tabTitles.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pageViews.get(position));
                return pageViews.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(pageViews.get(position));
            }
        };

        viewPager.setAdapter(pagerAdapter);

        // Listeners are installed after the adapter is set, so later page changes reach
        // onPageSelected.
        setupTabListeners();

        // Each page root gets its child views looked up once here; the tasks write into those
        // fields later.
        bindPositionViews(positionOrderCapitalView);

        bindTradeRecordViews(tradeRecordView);

        bindProfitLossViews(transactionStatisticsView);
    }

    /**
     * Looks up the chart containers, titles and refresh buttons of the statistics page. The
     * buttons go to onClick, and setSectionVisible switches each chart between its shown state and
     * its refresh button.
     */
    private void bindProfitLossViews(View profitLoss) {

        profitLossCurveContainer = (FrameLayout) profitLoss.findViewById(R.id.layout_profit_loss_curve);
        varietyProfitLossContainer = (FrameLayout) profitLoss.findViewById(R.id.layout_variety_profit_loss);
        investmentProportionContainer = (FrameLayout) profitLoss.findViewById(R.id.layout_investment_proportion);

        bullBearProfitContainer = (FrameLayout) profitLoss.findViewById(R.id.layout_comparison_profit_bull_bear);
        bullBearLossContainer = (FrameLayout) profitLoss.findViewById(R.id.layout_comparison_loss_bull_bear);
        bullProfitLossContainer = (FrameLayout) profitLoss.findViewById(R.id.layout_comparison_bull_profit_loss);
        bearProfitLossContainer = (FrameLayout) profitLoss.findViewById(R.id.layout_comparison_bear_profit_loss);

        bullBearContainer = (LinearLayout) profitLoss.findViewById(R.id.layout_comparison_bull_bear_container);
        comparisonProfitLossContainer = (LinearLayout) profitLoss.findViewById(R.id.layout_comparison_profit_loss_container);

        refreshProfitLossCurveButton = (Button) profitLoss.findViewById(R.id.btn_refresh_profit_loss_curve_chart_view);
        refreshProfitLossCurveButton.setOnClickListener(this);
        refreshVarietyButton = (Button) profitLoss.findViewById(R.id.btn_refresh_variety_profit_loss_chart_view);
        refreshVarietyButton.setOnClickListener(this);
        refreshInvestmentButton = (Button) profitLoss.findViewById(R.id.btn_refresh_investment_proportion_chart_view);
        refreshInvestmentButton.setOnClickListener(this);
        refreshBullBearButton = (Button) profitLoss.findViewById(R.id.btn_refresh_comparison_bull_bear_chart_view);
        refreshBullBearButton.setOnClickListener(this);
        refreshComparisonProfitLossButton = (Button) profitLoss.findViewById(R.id.btn_refresh_comparison_profit_loss_chart_view);
        refreshComparisonProfitLossButton.setOnClickListener(this);

        profitLossCurveTitle = (TextView) profitLoss.findViewById(R.id.tv_title_profit_loss_curve_chart_view);
        varietyProfitLossTitle = (TextView) profitLoss.findViewById(R.id.tv_title_variety_profit_loss_chart_view);
        investmentProportionTitle = (TextView) profitLoss.findViewById(R.id.tv_title_investment_proportion_chart_view);
        bullBearTitle = (TextView) profitLoss.findViewById(R.id.tv_title_comparison_bull_bear_chart_view);
        comparisonProfitLossTitle = (TextView) profitLoss.findViewById(R.id.tv_title_comparison_profit_loss_chart_view);
    }

    /**
     * Pairs legend i with value i. The loop is driven by the legend list, so the value list must
     * be at least as long.
     */
    private CategorySeries buildPieSeries(List<Double> valuesProfit, List<String> legendProfit) {

        CategorySeries seriesProfit = new CategorySeries("");

        for (int i = 0; i < legendProfit.size(); i++) {

            seriesProfit.add(legendProfit.get(i), valuesProfit.get(i));
        }

        return seriesProfit;
    }

    /**
     * Adds one SimpleSeriesRenderer per value, because the pie chart needs one renderer per slice.
     * The first slice is coloured with theme_red and every later slice with loss_limit_normal.
     */
    private DefaultRenderer buildPieRenderer(List<Double> valuesProfit) {

        DefaultRenderer rendererProfit = new DefaultRenderer();

        rendererProfit.setPanEnabled(false);
        rendererProfit.setZoomEnabled(false);

        rendererProfit.setLabelsTextSize(25);
        rendererProfit.setLegendTextSize(25);
        rendererProfit.setLabelsColor(getResources().getColor(R.color.text));
        rendererProfit.setMargins(new int[] { 50, 50, 50, 50 });
        rendererProfit.setBackgroundColor(getResources().getColor(R.color.chart_background));
        rendererProfit.setDisplayValues(false);

        rendererProfit.setClickEnabled(true);
        rendererProfit.setFitLegend(true);

        int color;

        for (int i = 0; i < valuesProfit.size(); i++) {

            if (i == 0) {
                color = getResources().getColor(R.color.theme_red);
            } else {
                color = getResources().getColor(R.color.loss_limit_normal);
            }

            SimpleSeriesRenderer rendererProfitLoss = new SimpleSeriesRenderer();

            rendererProfitLoss.setColor(color);

            rendererProfit.addSeriesRenderer(rendererProfitLoss);
        }

        return rendererProfit;
    }

    /**
     * Draws a two-slice pie of the shares of two amounts and adds it to the given container.
     * Callers pass the long/short or profit/loss figures from ComparisonTask.
     */
    private void addComparisonPieChart(double revenue, double loss, String revenueTitle, String lossTitle,
            FrameLayout container) {

        // Signs are dropped so that a loss reported as a negative number still counts by its size.
        // Example: revenue 300 and loss -100 give 300 and 100, a sum of 400, and shares 0.75 and
        // 0.25.
        revenue = Math.abs(revenue);

        loss = Math.abs(loss);

        double sum = revenue + loss;

        double proportionA;
        double proportionB;

        // When both amounts are zero the sum is zero and the divisions below would give NaN, so
        // the pie is split evenly instead.
        if (revenue == 0 && loss == 0) {
            proportionA = 0.5;
            proportionB = 0.5;
        } else {
            proportionA = revenue / sum;
            proportionB = loss / sum;
        }

        final List<Double> values = new ArrayList<>();

        values.add(proportionA);
        values.add(proportionB);

        List<String> legends = new ArrayList<>();

        // Each legend appends its share formatted by the default-locale percent format, such as
        // 0.75 shown as a percentage of 75.
        legends.add(revenueTitle + NumberFormat.getPercentInstance().format(proportionA));
        legends.add(lossTitle + NumberFormat.getPercentInstance().format(proportionB));

        final DefaultRenderer comparisonRenderer = buildPieRenderer(values);

        final GraphicalView chartView = ChartFactory.getPieChartView(getApplicationContext(),
                buildPieSeries(values, legends), comparisonRenderer);

        container.addView(chartView);

        // A tap highlights only the slice under the last touch, clears the highlight on the other
        // slice and repaints. A tap outside every slice gives no selection and changes nothing.
        chartView.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {

                SeriesSelection selection = chartView.getCurrentSeriesAndPoint();

                if (selection == null) {
                    return;
                }

                for (int i = 0; i < values.size(); i++) {
                    comparisonRenderer.getSeriesRendererAt(i).setHighlighted(i
                            == selection.getPointIndex());
                }

                chartView.repaint();
            }
        });
    }

    /**
     * Builds one slice renderer per record, in the same order that buildInvestmentSeries adds its
     * slices. The start angle of 180 makes the first slice begin on the left.
     */
    private DefaultRenderer buildInvestmentRenderer(List<Commission> investmentRecords) {

        DefaultRenderer investmentRenderer = new DefaultRenderer();

        investmentRenderer.setPanEnabled(false);
        investmentRenderer.setZoomEnabled(false);

        investmentRenderer.setLabelsTextSize(25);
        investmentRenderer.setLegendTextSize(25);
        investmentRenderer.setLabelsColor(getResources().getColor(R.color.text));
        investmentRenderer.setMargins(new int[] { 20, 0, 0, 0 });
        investmentRenderer.setBackgroundColor(getResources().getColor(R.color.chart_background));
        investmentRenderer.setApplyBackgroundColor(true);
        investmentRenderer.setStartAngle(180);
        investmentRenderer.setDisplayValues(false);

        investmentRenderer.setClickEnabled(true);
        investmentRenderer.setFitLegend(true);

        for (Commission commission : investmentRecords) {

            // Each colour channel is a random value from 0 to 254, since Math.random() is below 1
            // and the cast truncates. Colours therefore change every time the renderer is rebuilt.
            int r = (int) (Math.random() * 255);
            int g = (int) (Math.random() * 255);
            int b = (int) (Math.random() * 255);
            int color = Color.rgb(r, g, b);

            SimpleSeriesRenderer rendererProfitLoss = new SimpleSeriesRenderer();

            rendererProfitLoss.setColor(color);

            investmentRenderer.addSeriesRenderer(rendererProfitLoss);
        }

        return investmentRenderer;
    }

    /**
     * Each slice's value is the raw investment amount, and its label is the upper-cased instrument
     * id plus its share of the total. Example: investments of 200 and 600 give a sum of 800 and
     * labels with 25% and 75%.
     */
    private CategorySeries buildInvestmentSeries(List<Commission> investmentRecords) {

        CategorySeries investmentSeries = new CategorySeries("投资比例图");
        double sum = 0;
        for (Commission records : investmentRecords) {
            sum = sum + records.getInvestment();
        }

        // When the total is zero, no slice is added and an empty series is returned, which also
        // avoids dividing by zero.
        if (sum != 0) {
            for (Commission records : investmentRecords) {
                investmentSeries.add(records.getInstrumentId().toUpperCase(Locale.US) + " " + NumberFormat
                        .getPercentInstance().format(records.getInvestment() / sum), records.getInvestment());
            }
        }

        return investmentSeries;
    }

    /**
     * Configures the per-instrument profit/loss bar chart. There are no automatic axis labels,
     * each bar gets a custom x label, and the Y range is set later, once the container has a
     * height.
     */
    private XYMultipleSeriesRenderer buildBarRenderer(final List<Commission> bars) {

        final XYMultipleSeriesRenderer barRenderer = new XYMultipleSeriesRenderer();

        barRenderer.setShowCustomTextGrid(false);
        barRenderer.setShowGrid(true);
        barRenderer.setGridColor(getResources().getColor(R.color.gray));
        barRenderer.setShowLegend(true);
        final int[] margins = new int[] { 50, 10, 20, 10 };
        barRenderer.setMargins(margins);
        barRenderer.setLabelsTextSize(25);
        barRenderer.setApplyBackgroundColor(true);
        barRenderer.setXLabels(0);
        barRenderer.setYLabels(0);
        barRenderer.setPanEnabled(false);
        barRenderer.setZoomEnabled(false);
        barRenderer.setMarginsColor(getResources().getColor(R.color.theme_white));
        barRenderer.setBackgroundColor(getResources().getColor(R.color.chart_background));
        barRenderer.setFitLegend(true);
        barRenderer.setLegendTextSize(25);
        barRenderer.setLabelsColor(getResources().getColor(R.color.text));
        barRenderer.setXLabelsColor(Color.BLACK);
        barRenderer.setYLabelsColor(0, Color.BLACK);
        // Bars sit at x = 1..n, so an axis from 0.5 to n + 0.5 leaves half a unit on each side.
        // Example: 3 bars give an axis from 0.5 to 3.5.
        barRenderer.setXAxisMax(bars.size() + 0.5);
        barRenderer.setXAxisMin(0.5);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width;
        if (bars.size() != 0) {
            // Integer math on densityDpi minus the side margins, split over the bar count and
            // halved. Example: densityDpi 480 and 4 bars give (480 - 10 - 10) / 4 / 2 = 57.
            width = (dm.densityDpi - margins[1] - margins[3]) / bars.size() / 2;
        } else {
            // Without bars the width falls back to 200, which also keeps the division above from
            // running on zero.
            width = 200;
        }

        barRenderer.setBarWidth(width);

        final List<Double> values = new ArrayList<>();

        for (int i = 0; i < bars.size(); i++) {

            values.add(bars.get(i).getProfitLoss());
            // The x label at i + 1 matches the x position that buildBarDataset gives the same
            // record.
            barRenderer.addXTextLabel(i + 1, bars.get(i).getInstrumentId().toUpperCase(Locale.US));

            XYSeriesRenderer r = new XYSeriesRenderer();

            // A profit above zero draws red and anything else, zero included, draws green.
            // Renderer i styles series i of the dataset.
            if (bars.get(i).getProfitLoss() > 0) {
                r.setColor(getResources().getColor(R.color.theme_red));
            } else {
                r.setColor(getResources().getColor(R.color.theme_green));
            }

            r.setPointStyle(PointStyle.DIAMOND);
            r.setDisplayChartValues(true);
            r.setChartValuesTextAlign(Paint.Align.CENTER);
            r.setChartValuesTextSize(20);
            barRenderer.addSeriesRenderer(r);
        }

        // 根据容器高度为 Y 轴上下各留出 30 像素的空间
        varietyProfitLossContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            // The Y range needs the container's pixel height, so it is computed whenever the
            // container's layout changes rather than when the renderer is built. The values list
            // is captured for that later use.
            @Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                    int oldTop, int oldRight, int oldBottom) {

                int limit = 30;
                float height = bottom - top;
                // Usable height is the view height minus 10 dp and the top and bottom margins of
                // 50 and 20 px.
                height = height - 10 * getResources().getDisplayMetrics().density - margins[0] - margins[2];

                if (values.size() != 0) {
                    // scale converts pixels into data units, so that limit adds 30 px of headroom
                    // beyond the data on each side that has bars. Example: all values positive
                    // with a maximum of 1000 and a usable height of 500 px give scale 2, a Y
                    // maximum of 1060 and a Y minimum of 0.
                    if (Collections.max(values) < 0) {
                        double scale = -Collections.min(values) / height;
                        barRenderer.setYAxisMax(0);
                        barRenderer.setYAxisMin(Collections.min(values) - scale * limit);
                    } else if (Collections.min(values) > 0) {
                        double scale = Collections.max(values) / height;
                        barRenderer.setYAxisMax(Collections.max(values) + scale * limit);
                        barRenderer.setYAxisMin(0);
                    } else {
                        // With mixed signs the span covers both extremes and both ends are padded.
                        // Example: -200 and 800 over 500 px give scale 2, so the range runs from
                        // -260 to 860.
                        double scale = (Collections.max(values) - Collections.min(values)) / height;
                        barRenderer.setYAxisMax(Collections.max(values) + scale * limit);
                        barRenderer.setYAxisMin(Collections.min(values) - scale * limit);
                    }
                }
            }
        });

        return barRenderer;
    }

    /**
     * Each record becomes its own series with one point at x = i + 1, so the legend lists every
     * instrument and no two series share an x position.
     */
    private XYMultipleSeriesDataset buildBarDataset(List<Commission> bars) {

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

        for (int i = 0; i < bars.size(); i++) {

            ColorBarSeries series = new ColorBarSeries(bars.get(i).getInstrumentId().toUpperCase(Locale.US));
            series.add(i + 1, bars.get(i).getProfitLoss());
            dataset.addSeries(series);
        }

        return dataset;
    }

    /**
     * Configures the daily curve chart with three lines, an explicit Y range, five Y labels and a
     * few date labels along X. The three renderers are added in the order of the dataset's series.
     */
    private XYMultipleSeriesRenderer buildLineRenderer(final List<Holding> lineRecords) {

        XYMultipleSeriesRenderer lineRenderer = new XYMultipleSeriesRenderer();

        lineRenderer.setShowAxes(true);
        lineRenderer.setApplyCustomizedYAxisLabel(true);
        lineRenderer.setPanEnabled(false);
        lineRenderer.setBackgroundColor(getResources().getColor(R.color.chart_background));
        lineRenderer.setApplyBackgroundColor(true);
        lineRenderer.setMarginsColor(getResources().getColor(R.color.chart_background));
        lineRenderer.setXLabels(0);
        lineRenderer.setYLabels(0);
        lineRenderer.setShowCustomTextGrid(true);
        final int margins[] = new int[] { 50, 10, 20, 10 };
        lineRenderer.setMargins(margins);
        lineRenderer.setShowGrid(true);
        lineRenderer.setGridColor(getResources().getColor(R.color.gray));
        lineRenderer.setLabelsColor(getResources().getColor(R.color.text));
        lineRenderer.setAntialiasing(true);
        lineRenderer.setShowLegend(true);
        lineRenderer.setFitLegend(true);
        lineRenderer.setLegendTextSize(25);
        lineRenderer.setXLabelsAlign(Paint.Align.CENTER);
        lineRenderer.setXLabelsColor(Color.BLACK);
        lineRenderer.setYLabelsAlign(Paint.Align.LEFT);
        lineRenderer.setYLabelsColor(0, Color.BLACK);
        lineRenderer.setLabelsTextSize(20);
        lineRenderer.setZoomEnabled(false, false);

        lineRenderer.setClickEnabled(false);

        XYSeriesRenderer rC = new XYSeriesRenderer();

        rC.setColor(getResources().getColor(R.color.loss_limit_normal));
        rC.setLineWidth(3);

        lineRenderer.addSeriesRenderer(rC);

        XYSeriesRenderer rD = new XYSeriesRenderer();
        rD.setColor(getResources().getColor(R.color.background_yellow));
        rD.setLineWidth(3);
        lineRenderer.addSeriesRenderer(rD);

        XYSeriesRenderer rE = new XYSeriesRenderer();
        rE.setColor(getResources().getColor(R.color.theme_green));
        rE.setLineWidth(3);
        lineRenderer.addSeriesRenderer(rE);

        final List<Double> valuesC = new ArrayList<>();
        final List<Double> valuesD = new ArrayList<>();
        final List<Double> valuesE = new ArrayList<>();
        for (Holding records : lineRecords) {
            valuesC.add(records.getTotalProfitLoss());
            valuesD.add(records.getDailyProfitLoss());
            valuesE.add(records.getCommission());
        }

        // All three lists are filled in one loop and have the same size. An empty record list
        // leaves the range and labels unset.
        if (valuesC.size() != 0 && valuesD.size() != 0 && valuesE.size() != 0) {

            // The range covers all three series together, so every line fits on the same axis.
            final double max = maxOfThree(Collections.max(valuesC), Collections.max(valuesD), Collections.max(valuesE));
            final double min = minOfThree(Collections.min(valuesC), Collections.min(valuesD), Collections.min(valuesE));

            // If every value is at most zero, a tenth of the span is added above zero and the
            // bottom is stretched by 20%. Example: max -50 and min -250 give a gap of 200, so the
            // range runs from -300 to 20. If every value is at least zero, the mirror case
            // applies; with mixed signs both ends are stretched by 20%.
            double gap = max - min;
            if (max <= 0) {
                lineRenderer.setYAxisMax(gap / 10);
                lineRenderer.setYAxisMin(min * 1.2);
            } else if (min >= 0) {
                lineRenderer.setYAxisMax(max * 1.2);
                lineRenderer.setYAxisMin(-gap / 10);
            } else {
                lineRenderer.setYAxisMax(max * 1.2);
                lineRenderer.setYAxisMin(min * 1.2);
            }

            // The Y labels split the span into quarters from min to max. Example: min -100 and max
            // 300 give labels -100, 0, 100, 200 and 300.
            lineRenderer.addYTextLabel(min, TradeTextFormat.toPlainTwoDecimals(min), 0);
            lineRenderer.addYTextLabel(min + gap / 4, TradeTextFormat.toPlainTwoDecimals(min + gap / 4));
            lineRenderer.addYTextLabel(min + 2 * gap / 4, TradeTextFormat.toPlainTwoDecimals(min + 2 * gap / 4));
            lineRenderer.addYTextLabel(min + 3 * gap / 4, TradeTextFormat.toPlainTwoDecimals(min + 3 * gap / 4));
            lineRenderer.addYTextLabel(max, TradeTextFormat.toPlainTwoDecimals(max));

            int size = lineRecords.size();

            // Points are at x = 1..size while the list is 0-based, hence each index is the x
            // position minus one. Example: 40 points give labels at 1, 10, 20, 30 and 40 from
            // indices 0, 9, 19, 29 and 39.
            if (size > 30) {
                lineRenderer.addXTextLabel(1, lineRecords.get(0).getDate());
                lineRenderer.addXTextLabel(size / 4, lineRecords.get(size / 4 - 1).getDate());
                lineRenderer.addXTextLabel(size * 2 / 4, lineRecords.get(size * 2 / 4 - 1).getDate());
                lineRenderer.addXTextLabel(size * 3 / 4, lineRecords.get(size * 3 / 4 - 1).getDate());
                lineRenderer.addXTextLabel(size, lineRecords.get(size - 1).getDate());
            } else {
                lineRenderer.addXTextLabel(1, lineRecords.get(0).getDate());
                // Up to 30 points get one label per block of ten plus both ends. Example: 25
                // points give r = 3, so labels go at 1, 9 and 17, plus 1 and 25. A single point
                // gets its label at 1, showing that point's date.
                int r = size / 10 + 1;
                for (int i = 0; i < r; i++) {
                    lineRenderer.addXTextLabel(size * i / r + 1, lineRecords.get(size * i / r).getDate());
                }
                lineRenderer.addXTextLabel(size, lineRecords.get(size - 1).getDate());
            }
        }

        return lineRenderer;
    }

    /**
     * The dataset order decides which renderer draws each line: the first series uses the first
     * renderer from buildLineRenderer, and so on. toXYSeries places the points at x = 1..n, the
     * positions that the X labels use.
     */
    private XYMultipleSeriesDataset buildLineDataset(List<Holding> lines) {

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

        CategorySeries seriesC = new CategorySeries("每日盈亏");
        CategorySeries seriesD = new CategorySeries("累计盈亏");
        CategorySeries seriesE = new CategorySeries("手续费");

        for (Holding line : lines) {

            seriesC.add(line.getDailyProfitLoss());
            seriesD.add(line.getTotalProfitLoss());
            seriesE.add(line.getCommission());
        }

        dataset.addSeries(seriesC.toXYSeries());
        dataset.addSeries(seriesD.toXYSeries());
        dataset.addSeries(seriesE.toXYSeries());

        return dataset;
    }

    /**
     * Returns the largest of three values, with ties going to the earlier argument. Example: (3,
     * 7, 7) returns valueB.
     */
    private double maxOfThree(double valueA, double valueB, double valueC) {

        double max;

        if (valueA >= valueB && valueA >= valueC) {
            max = valueA;
        } else if (valueB >= valueA && valueB >= valueC) {
            max = valueB;
        } else {
            max = valueC;
        }

        return max;
    }

    /**
     * Returns the smallest of three values, with ties going to the earlier argument. Example: (2,
     * 2, 5) returns valueA.
     */
    private double minOfThree(double valueA, double valueB, double valueC) {

        double min;

        if (valueA <= valueB && valueA <= valueC) {
            min = valueA;
        } else if (valueB <= valueA && valueB <= valueC) {
            min = valueB;
        } else {
            min = valueC;
        }

        return min;
    }

    /**
     * Binds the trade record page. A pull on the list runs a new TradeRecordTask for the same
     * investor, and a load-more request does nothing.
     */
    private void bindTradeRecordViews(View tradeRecord) {

        tradeRecordList = (RefreshListView) tradeRecord.findViewById(R.id.query_list);
        tradeRecordList.setOnRefreshListener(new RefreshListView.OnRefreshListener() {

            @Override public void onRefresh() {
                new TradeRecordTask().execute(userId);
            }

            @Override public void onLoadMore() {

            }
        });

        tradeRecordNullText = (TextView) tradeRecord.findViewById(R.id.trade_record_null);

        // A fresh list is created here and the adapter keeps it as its backing list.
        tradeRecords = new ArrayList<>();
        tradeRecordAdapter = new TradeRecordAdapter(this, R.layout.item_query_trade_list, tradeRecords);
        tradeRecordList.setAdapter(tradeRecordAdapter);

        totalProfitLossText = (TextView) tradeRecord.findViewById(R.id.tv_total_profitloss);
        totalCommissionText = (TextView) tradeRecord.findViewById(R.id.tv_total_commission);
        totalVolumeText = (TextView) tradeRecord.findViewById(R.id.tv_total_volume);
    }

    /**
     * ArrayAdapter for trade rows. A view holder is stored in each row's tag, so a recycled row
     * skips the findViewById lookups.
     */
    private class TradeRecordAdapter extends ArrayAdapter<Statistics> {

        private int layoutId;
        private LayoutInflater inflater;

        public TradeRecordAdapter(Context context, int textViewResourceId, List<Statistics> objects) {
            super(context, textViewResourceId, objects);
            layoutId = textViewResourceId;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {

            View view;
            TradeRecordHolder holder;
            if (convertView == null) {
                view = inflater.inflate(layoutId, parent, false);
                holder = new TradeRecordHolder();
                holder.instrumentText = (TextView) view.findViewById(R.id.query_trade_instrument);
                holder.closeProfitText = (TextView) view.findViewById(R.id.query_trade_closeProfit);
                holder.directionText = (TextView) view.findViewById(R.id.query_trade_direction);
                holder.commissionText = (TextView) view.findViewById(R.id.query_trade_commission);
                holder.volumeText = (TextView) view.findViewById(R.id.query_trade_volume);
                holder.priceText = (TextView) view.findViewById(R.id.query_trade_price);
                holder.dateText = (TextView) view.findViewById(R.id.query_trade_date);
                holder.timeText = (TextView) view.findViewById(R.id.query_trade_time);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (TradeRecordHolder) view.getTag();
            }

            // Rows are rebound in full on every call, because a recycled view still carries the
            // texts of its earlier row.
            Statistics tradeRecord = getItem(position);

            //bind instrument
            if (tradeRecord.getInstrumentId() != null) {
                holder.instrumentText.setText(tradeRecord.getInstrumentId().toUpperCase(Locale.US));
            }

            //bind closeProfitText
            holder.closeProfitText.setText(TradeTextFormat.colorizeBySignText(tradeRecord.getCloseProfit(),
                    TradeTextFormat.getPriceFormat().format(tradeRecord.getCloseProfit())));

            //bind directionText
            CharSequence offsetText;
            // For ids that InstrumentCache treats as general exchange codes, only the direction is
            // shown; for others, the open/close text from the offset flag is appended.
            if (InstrumentCache.isGeneralExchangeCode(tradeRecord.getInstrumentId())) {
                offsetText = TradeTextFormat.colorizeBuyOrSell(tradeRecord.getDirection(), "");
            } else {
                offsetText = TradeTextFormat.colorizeBuyOrSell(tradeRecord.getDirection(), " / " + TradeTextFormat.operationText(tradeRecord.getOffsetFlag()));
            }
            holder.directionText.setText(offsetText);

            // The commission is divided by 100 before formatting. Example: 1250 is formatted as
            // 12.5. The page total does the same.
            holder.commissionText.setText(TradeTextFormat.getPriceFormat().format(tradeRecord.getCommission() / 100.0));

            holder.volumeText.setText(String.valueOf(tradeRecord.getVolume()));

            holder.priceText.setText(TradeTextFormat.getPrecisionFormat(tradeRecord.getInstrumentId()).format(tradeRecord.getPrice()));

            // TimeUtils.toMillis turns the stored trade time into epoch milliseconds, which is
            // what Date needs.
            holder.dateText.setText(TradeTextFormat.compactDateFormat().format(
                    new Date(TimeUtils.toMillis(tradeRecord.getTradeTime()))));

            // Drops the first 11 characters of the formatted date-time and shows only what
            // follows, while dateText above carries the date.
            holder.timeText.setText(TradeTextFormat.dotDateTimeFormat().format(new Date(TimeUtils.toMillis(tradeRecord.getTradeTime()))).substring(11));

            return view;
        }

        class TradeRecordHolder {

            public TextView dateText;
            public TextView timeText;
            public TextView commissionText;
            public TextView closeProfitText;
            public TextView directionText;
            public TextView priceText;
            public TextView volumeText;
            public TextView instrumentText;
        }
    }

    /**
     * Binds the position page. The header opens the capital dialog through onClick, and the
     * adapter starts empty until refreshPositionList fills it.
     */
    private void bindPositionViews(View positionOrderCapital) {

        equityText = (TextView) positionOrderCapital.findViewById(R.id.capital_widget_equity);
        profitLossText = (TextView) positionOrderCapital.findViewById(R.id.capital_widget_profitloss);
        availableText = (TextView) positionOrderCapital.findViewById(R.id.capital_widget_available);

        positionRecyclerView = (RecyclerView) positionOrderCapital.findViewById(R.id.position_list_view);
        positionAdapter = new PositionOrderAdapter(this, new ArrayList<TradeRecord2>());

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        positionRecyclerView.setLayoutManager(layoutManager);
        positionRecyclerView.setAdapter(positionAdapter);

        LinearLayout header = (LinearLayout) positionOrderCapital.findViewById(R.id.position_list_header);
        header.setOnClickListener(this);

        emptyPositionText = (TextView) positionOrderCapital.findViewById(R.id.position_list_view_null);
    }

    /**
     * Links the pager and the radio tabs both ways and starts the data loading tied to each page.
     */
    private void setupTabListeners() {

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // These flags belong to this listener instance, so each page's first load happens once
            // per activity. Later loads come from pull-to-refresh or the refresh buttons.
            private boolean isStatisticsFetched = false;
            private boolean isTradeRecordFetched = false;

            @Override public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override public void onPageSelected(int arg0) {

                // The matching radio button is clicked so that a swipe also moves the checked tab
                // and the cursor. Its listener sets the pager to the page it already shows, which
                // does not select the page again, so the two listeners do not loop.
                tabGroup.getChildAt(arg0).performClick();

                // The previous poll is cancelled on every page change, so leaving the first page
                // stops polling and returning to it starts a fresh poll.
                if (refreshFuture != null) {
                    refreshFuture.cancel(true);
                }

                switch (viewPager.getCurrentItem()) {
                    case 0:
                        // Returning to the first page fetches positions at once and then every ten
                        // seconds, as in onResume.
                        refreshFuture = appManager.scheduleRepeating(new TimerTask() {
                            @Override
                            public void run() {
                                new PositionTask().execute(userId);
                            }
                        }, 0, 10 * 1000);
                        break;
                    case 1:
                        if (!isTradeRecordFetched) {
                            new TradeRecordTask().execute(userId);
                            isTradeRecordFetched = true;
                        }
                        break;
                    case 2:
                        // The three statistics tasks are started together. Each one shows and
                        // hides its own progress, and each fills its own charts.
                        if (!isStatisticsFetched) {
                            new ProfitLossTask().execute(userId);
                            new ProductInvestmentTask().execute(userId);
                            new ComparisonTask().execute(userId);

                            isStatisticsFetched = true;
                        }

                        break;
                }

            }

            @Override public void onPageScrollStateChanged(int arg0) {

            }
        });

        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Remembers the cursor's last x offset, because the animation moves only the drawing
            // and not the view, so each slide must start where the last one ended.
            private int mLeft;

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                if (tabGroup.getChildAt(i) != null) {

                    // Slides the cursor from its last offset to the left edge of the checked tab
                    // over 200 ms. Example: with 360 px tabs, checking the third tab after the
                    // first slides it from 0 to 720. fillAfter keeps it there afterwards.
                    TranslateAnimation animation = new TranslateAnimation(mLeft, tabGroup.getChildAt(i).getLeft(), 0, 0);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.setDuration(200);
                    animation.setFillAfter(true);
                    cursorView.startAnimation(animation);
                    mLeft = tabGroup.getChildAt(i).getLeft();
                    viewPager.setCurrentItem(i);
                }
            }
        });
    }

    /**
     * RecyclerView adapter over a mixed list of positions (StrategyOrder, view type 1) and orders
     * (other records, view type 2). clearItems and addItems do not notify, so the caller must call
     * notifyDataSetChanged.
     */
    private class PositionOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context;
        private List<TradeRecord2> items;

        public PositionOrderAdapter(Context context, List<TradeRecord2> objects) {
            this.context = context;
            items = objects;
        }

        public void clearItems() {
            items.clear();
        }

        public void addItems(Collection<TradeRecord2> newItems) {
            items.addAll(newItems);
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder viewHolder = null;
            switch (viewType) {
                case 1:
                    View positionView = LayoutInflater.from(context).inflate(R.layout.item_position_new,
                            parent, false);
                    viewHolder = new PositionViewHolder(positionView);
                    break;
                case 2:
                    View orderView = LayoutInflater.from(context).inflate(R.layout.item_order_new, parent, false);
                    viewHolder = new OrderViewHolder(orderView);
                    break;
                default:
                    break;
            }

            return viewHolder;
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

            TradeRecord2 item = items.get(position);
            // Two formats are used in each row: the instrument-specific precision format, keyed by
            // the id the row shows as its instrument, and the general price format.
            NumberFormat volumeFormat = TradeTextFormat.getPrecisionFormat(item.getAccountId());
            NumberFormat priceFormat = TradeTextFormat.getPriceFormat();
            // Each item records its current row position before it is bound.
            item.setIndex(position);
            // This instanceof test must agree with getItemViewType, so that the holder created for
            // the type can be cast safely here.
            if (item instanceof StrategyOrder) {
                bindPositionItem((PositionViewHolder) viewHolder, volumeFormat, priceFormat, (StrategyOrder) item);
            } else {
                bindOrderItem((OrderViewHolder) viewHolder, volumeFormat, priceFormat, (OrderRecord) item);
            }
        }

        @Override public int getItemViewType(int position) {

            int viewType;
            if (items.get(position) instanceof StrategyOrder) {
                viewType = 1;
            } else {
                viewType = 2;
            }

            return viewType;
        }

        @Override public int getItemCount() {
            return items.size();
        }

        private void bindPositionItem(PositionViewHolder viewHolder, NumberFormat volumeFormat,
                NumberFormat priceFormat, StrategyOrder position) {

            // Position rows show the upper-cased id, the direction with a today/yesterday tag,
            // quantities, entry price, a last price coloured by gain, and a signed profit value.
            viewHolder.instrumentText.setText(position.getAccountId().toUpperCase(Locale.US));

            viewHolder.directionText.setText(TradeTextFormat.colorizeBuyOrSell(position.getDirection(),
                    " / " + TradeTextFormat.todayOrYesterday(position.getPosType())));
            viewHolder.commissionText.setText(priceFormat.format(position.getMarketPrice()));

            // Ids that are not general exchange codes show open and close quantities as
            // "open/close". Example: 5 open and 2 closed shows "5/2". General exchange codes show
            // only the open quantity.
            String volume = !InstrumentCache.isGeneralExchangeCode(position.getAccountId()) ? (position.getOpenQty() + "/" + position.getCloseQty()) :
                    String.valueOf(position.getOpenQty());
            viewHolder.volumeText.setText(volume);
            viewHolder.costText.setText(" @ " + volumeFormat.format(position.getEntryPrice()));

            // Direction 1 gains when the last price is above the entry price, and any other
            // direction gains when it is below. Example: direction 1 with entry 100 and last 103
            // passes +3, so the last price is coloured as a gain.
            if (position.getDirection() == 1) {

                viewHolder.lastPriceText.setText(TradeTextFormat.colorizeBySignText(
                        position.getLastPrice() - position.getEntryPrice(),
                        volumeFormat.format(position.getLastPrice())));
            } else {
                viewHolder.lastPriceText.setText(TradeTextFormat.colorizeBySignText(
                        position.getEntryPrice() - position.getLastPrice(),
                        volumeFormat.format(position.getLastPrice())));
            }

            viewHolder.profitText.setText(TradeTextFormat.colorizeBySignText(position.getTrailingStop(),
                    priceFormat.format(position.getTrailingStop())));

            // Profit and loss limits are not filled from the position and always show "--".
            viewHolder.profitLimitText.setText("--");
            viewHolder.lossLimitText.setText("--");
        }

        private void bindOrderItem(OrderViewHolder viewHolder, NumberFormat volumeFormat,
                NumberFormat priceFormat, OrderRecord item) {

            viewHolder.instrumentText.setText(item.getAccountId().toUpperCase(Locale.US));

            CharSequence direction;
            // Same direction rule as the trade rows: general exchange codes show the direction
            // only, and other ids add the open/close text.
            if (InstrumentCache.isGeneralExchangeCode(item.getAccountId())) {
                direction = TradeTextFormat.colorizeBuyOrSell(item.getDirection(), "");
            } else {
                direction = TradeTextFormat.colorizeBuyOrSell(item.getDirection(), " / " +
                        TradeTextFormat.operationText(item.getOffsetFlag()));
            }
            viewHolder.directionText.setText(direction);
            viewHolder.submitTimeText.setText(item.getOrderNo());
            viewHolder.statusText.setText(TradeTextFormat.orderStatusText(item.getStatus()));
            viewHolder.tradeVolumeText.setText(String.valueOf(item.getSequence()));
            viewHolder.volumeText.setText(String.valueOf(item.getQuantity()));
            viewHolder.offerPriceText.setText(TradeTextFormat.getPrecisionFormat(item.getAccountId()).format(item.getPrice()));
        }

        class PositionViewHolder extends RecyclerView.ViewHolder {

            TextView instrumentText;
            TextView directionText;
            TextView commissionText;
            TextView volumeText;
            TextView costText;
            TextView lastPriceText;
            TextView profitText;
            TextView profitLimitText;
            TextView lossLimitText;

            public PositionViewHolder(View itemView) {
                super(itemView);
                instrumentText = (TextView) itemView.findViewById(R.id.tv_instrument);
                volumeText = (TextView) itemView.findViewById(R.id.tv_volume);
                directionText = (TextView) itemView.findViewById(R.id.tv_direction);
                commissionText = (TextView) itemView.findViewById(R.id.tv_commission);
                costText = (TextView) itemView.findViewById(R.id.tv_cost);
                lastPriceText = (TextView) itemView.findViewById(R.id.tv_last_price);
                profitText = (TextView) itemView.findViewById(R.id.tv_profit);
                profitLimitText = (TextView) itemView.findViewById(R.id.tv_profit_limit);
                lossLimitText = (TextView) itemView.findViewById(R.id.tv_loss_limit);
            }
        }

        class OrderViewHolder extends RecyclerView.ViewHolder {

            TextView instrumentText;
            TextView directionText;
            TextView submitTimeText;
            TextView volumeText;
            TextView tradeVolumeText;
            TextView statusText;
            TextView offerPriceText;

            public OrderViewHolder(View itemView) {
                super(itemView);
                instrumentText = (TextView) itemView.findViewById(R.id.tv_instrument);
                directionText = (TextView) itemView.findViewById(R.id.tv_direction);
                submitTimeText = (TextView) itemView.findViewById(R.id.tv_submit_time);
                volumeText = (TextView) itemView.findViewById(R.id.tv_volume);
                tradeVolumeText = (TextView) itemView.findViewById(R.id.tv_trade_volume);
                statusText = (TextView) itemView.findViewById(R.id.tv_status);
                offerPriceText = (TextView) itemView.findViewById(R.id.tv_offer_price);
            }
        }
    }

    /**
     * Fetches positions, pending orders and capital one after the other and stores them in
     * activity fields; onPostExecute redraws the list and the capital figures from those fields.
     */
    private class PositionTask extends AsyncTask<Object, Void, Void> {
        private int positionUserId;

        @Override protected Void doInBackground(Object... params) {

            positionUserId = (int) params[0];

            RemoteApiClient apiClient = RemoteApiClient.getInstance();

            try {
                Session session = appManager.checkSession(InvestorInfoActivity.this);
                // If a later call throws, the calls after it are skipped, so the lists fetched
                // before it hold fresh data while the rest keep their previous values.
                positionList = apiClient.getInvestorPositions(session, positionUserId);
                entrustList = apiClient.getInvestorEntrusts(session, positionUserId);
                capitalList = apiClient.getInvestorCapital(session, positionUserId);

            } catch (JSONException | IOException | ServiceException ex) {
                Log.e(getClass().toString(), "获取用户持仓，委托，资金信息有误：", ex);
                appManager.showMessage("获取用户持仓，委托，资金信息有误");
            }

            return null;
        }

        @Override protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Runs even after a failure, so the screen is redrawn from whatever the fields hold at
            // that point.
            refreshPositionList();

        }
    }

    /**
     * The action bar title combines the instrument's expiry date and its description;
     * actionBarTitle is set in initPage.
     */
    private void showBasicInfo(Instrument instrument) {

        actionBarTitle.setText(instrument.getExpiryDate() + " " + instrument.getDescription());
    }

    /**
     * Only the portfolio whose symbol is "BASE", in any letter case, feeds the three capital
     * figures. The loop does not stop at a match, so a later match overwrites an earlier one.
     */
    private void refreshCapitalInfo() {

        for (Portfolio portfolio : capitalList) {
            if (portfolio.getSymbol().equalsIgnoreCase("BASE")) {
                NumberFormat format = TradeTextFormat.getPriceFormat();
                equityText.setText(format.format(portfolio.getGrossValue()));
                availableText.setText(format.format(portfolio.getCost()));

                // The shown profit/loss is profit plus tax minus fee. Example: 500 + 20 - 30 gives
                // 490, coloured as a gain.
                double profitLoss = portfolio.getProfit() + portfolio.getTax() - portfolio.getFee();
                profitLossText.setText(TradeTextFormat.colorizeBySignText(profitLoss, format.format(profitLoss)));
            }
        }
    }

    private void refreshCapitalDialog() {

        // Nothing is refreshed until a capital fetch has succeeded once.
        if (capitalList != null) {

            refreshCapitalInfo();

            if (capitalDialog != null && capitalDialog.isVisible()) {
                capitalDialog.updateInvestorCapitals(capitalList);
                for (Portfolio capital : capitalList) {
                    // Here the "BASE" portfolio is matched with equals, which is case-sensitive,
                    // and only the first match is pushed into the dialog.
                    if (capital.getSymbol().equals("BASE")) {
                        capitalDialog.updateFromCapital(capital);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the position page: positions come first, then pending orders, and a null list is
     * skipped. The page toggles between the list and the empty notice, and the capital figures are
     * refreshed last.
     */
    private void refreshPositionList() {

        List<TradeRecord2> particulars = new ArrayList<>();
        if (positionList != null) {
            particulars.addAll(positionList);
        }
        if (entrustList != null) {
            particulars.addAll(entrustList);
        }

        positionAdapter.clearItems();
        positionAdapter.addItems(particulars);
        positionAdapter.notifyDataSetChanged();

        if (particulars.size() == 0) {
            positionRecyclerView.setVisibility(View.GONE);
            emptyPositionText.setVisibility(View.VISIBLE);
        } else {
            positionRecyclerView.setVisibility(View.VISIBLE);
            emptyPositionText.setVisibility(View.GONE);
        }

        refreshCapitalDialog();
    }

    /**
     * Fetches the investor's header info once. This task keeps its own userId field, taken from
     * the execute argument rather than from the activity.
     */
    private class BasicInfoTask extends AsyncTask<Object, Void, Instrument> {
        private int userId;
        private Instrument basicInfo;

        @Override protected Instrument doInBackground(Object... params) {

            userId = (int) params[0];

            RemoteApiClient apiClient = RemoteApiClient.getInstance();

            try {
                basicInfo = apiClient.getInvestorInfo(appManager.checkSession(InvestorInfoActivity.this), userId);
            } catch (JSONException | ServiceException | IOException e) {

                appManager.showMessage("获取投资者基本信息失败");
                Log.e(getClass().toString(), "获取投资者基本信息失败", e);
            }

            return basicInfo;
        }

        @Override protected void onPostExecute(Instrument result) {
            super.onPostExecute(result);

            appManager.hideProgress();

            // The field and the result hold the same value, so the title is set only when the
            // fetch succeeded.
            if (basicInfo != null) {
                showBasicInfo(result);
            }

        }
    }

    private class TradeRecordTask extends AsyncTask<Object, Void, List<Statistics>> {

        @Override protected List<Statistics> doInBackground(Object... params) {

            RemoteApiClient apiClient = RemoteApiClient.getInstance();
            try {
                Session session = appManager.checkSession(InvestorInfoActivity.this);
                // A failed fetch leaves tradeRecords at its previous value and returns null, so
                // onPostExecute shows the failure notice.
                tradeRecords = apiClient.getInvestorTrades(session, userId);
            } catch (JSONException | IOException | ServiceException e) {
                Log.e(getClass().toString(), "获取投资者交易记录失败", e);
                appManager.showMessage("获取投资者交易记录失败，请稍后重试...");
                return null;
            }

            return tradeRecords;
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();

            // The blocking progress appears only when the list reports idle, so a pull-to-refresh
            // does not add a second indicator.
            if (tradeRecordList.isIdle()) {
                appManager.showProgress("正在获取投资者的成交记录", InvestorInfoActivity.this);
            }
        }

        @Override protected void onPostExecute(List<Statistics> statistics) {
            super.onPostExecute(statistics);

            // The list's refresh state is ended whether the fetch succeeded or failed.
            tradeRecordList.finishRefresh();

            appManager.hideProgress();

            // The adapter is refilled in place, and the totals are recomputed from the same
            // records.
            if (statistics != null) {
                tradeRecordAdapter.clear();
                tradeRecordAdapter.addAll(statistics);
                tradeRecordAdapter.notifyDataSetChanged();
                double sumVolume = 0;
                double sumCommission = 0;
                double sumProfitLoss = 0;

                for (Statistics statisticsItem : statistics) {
                    sumProfitLoss = sumProfitLoss + statisticsItem.getCloseProfit();
                    sumCommission = sumCommission + statisticsItem.getCommission();
                    sumVolume = sumVolume + statisticsItem.getVolume();
                }

                totalProfitLossText.setText(TradeTextFormat.colorizeBySignText(sumProfitLoss,TradeTextFormat.getPriceFormat().format(sumProfitLoss)));
                // The commission total is divided by 100 like each row. The volume total is a
                // double, so 12 units show as "12.0".
                totalCommissionText.setText(TradeTextFormat.getPriceFormat().format(sumCommission/100));
                totalVolumeText.setText(String.valueOf(sumVolume));

                // An empty but successful result still resets the list and the totals to zero
                // before the notice is shown.
                if (statistics.size() == 0) {
                    appManager.showMessage("今天无成交记录");
                }
            } else {
                appManager.showMessage("成交记录获取失败，请下拉重试！");
            }
        }
    }

    /**
     * Raw Comparator that casts both arguments to Holding, so it may only sort lists of Holding.
     */
    private class ProfitDateComparator implements Comparator {

        public int compareByDate(Holding profitLoss1, Holding
                profitLoss2) {

            // Orders records by the natural ascending order of getDate, which becomes the
            // left-to-right order of the curve and of its date labels.
            return profitLoss1.getDate().compareTo(profitLoss2.getDate());
        }

        @Override public int compare(Object o1, Object o2) {

            return compareByDate((Holding) o1, (Holding) o2);
        }
    }

    /**
     * Fetches the daily profit/loss records for the curve. A null result hides the curve and shows
     * its refresh button.
     */
    private class ProfitLossTask extends AsyncTask<Integer, Void, List<Holding>> {

        @Override protected List<Holding> doInBackground(Integer... params) {

            RemoteApiClient apiClient = RemoteApiClient.getInstance();
            List<Holding> lineRecords = null;
            try {
                Session session = appManager.checkSession(InvestorInfoActivity.this);
                lineRecords = apiClient.getRanks(session, params[0]);
            } catch (JSONException | IOException e) {
                Log.e(getClass().toString(), "投资者盈亏信息获取失败", e);
                appManager.showMessage("投资者盈亏信息获取失败");
            }

            return lineRecords;
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();

            appManager.showProgress("正在获取投资者盈亏信息", InvestorInfoActivity.this);
        }

        @Override protected void onPostExecute(List<Holding> result) {
            super.onPostExecute(result);

            appManager.hideProgress();

            if (result != null) {
                // The records are sorted before both builders run, because the X labels pick
                // records by position.
                Collections.sort(result, new ProfitDateComparator());

                GraphicalView lineChartView = ChartFactory.getLineChartView(getApplicationContext(),
                        buildLineDataset(result), buildLineRenderer(result));
                profitLossCurveContainer.addView(lineChartView);
                setSectionVisible(profitLossCurveContainer, profitLossCurveTitle, refreshProfitLossCurveButton,
                        true);
            } else {
                setSectionVisible(profitLossCurveContainer, profitLossCurveTitle, refreshProfitLossCurveButton,
                        false);
            }
        }
    }

    /**
     * One fetch feeds two charts: the per-instrument profit/loss bars and the investment share
     * pie. That is why both refresh buttons start this task.
     */
    private class ProductInvestmentTask extends AsyncTask<Object, Void, List<Commission>> {

        @Override protected List<Commission> doInBackground(Object... params) {

            int userId = (int) params[0];
            RemoteApiClient apiClient = RemoteApiClient.getInstance();
            List<Commission> investmentRecords = null;
            try {
                investmentRecords = apiClient.getContestInvestStructures(appManager.checkSession(InvestorInfoActivity.this), userId);
            } catch (IOException | JSONException e) {
                Log.e(getClass().toString(), "投资者品种投资获取失败", e);
                appManager.showMessage("投资者品种投资获取失败");
            }

            return investmentRecords;
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();

            appManager.showProgress("正在获取投资者品种投资信息", InvestorInfoActivity.this);
        }

        @Override protected void onPostExecute(final List<Commission> investmentRecords) {
            super.onPostExecute(investmentRecords);

            appManager.hideProgress();

            if (investmentRecords != null) {
                GraphicalView barChartView = ChartFactory.getBarChartView(getApplicationContext(),
                        buildBarDataset(investmentRecords), buildBarRenderer(investmentRecords), BarChart.Type.STACKED);
                varietyProfitLossContainer.addView(barChartView);

                setSectionVisible(varietyProfitLossContainer, varietyProfitLossTitle, refreshVarietyButton,
                        true);

                final DefaultRenderer investmentRenderer = buildInvestmentRenderer(investmentRecords);
                final GraphicalView pieChartView = ChartFactory.getPieChartView(getApplicationContext(),
                        buildInvestmentSeries(investmentRecords), investmentRenderer);
                investmentProportionContainer.addView(pieChartView);
                setSectionVisible(investmentProportionContainer, investmentProportionTitle,
                        refreshInvestmentButton, true);

                pieChartView.setOnClickListener(new View.OnClickListener() {

                    @Override public void onClick(View v) {

                        SeriesSelection investmentSelection = pieChartView.getCurrentSeriesAndPoint();

                        if (investmentSelection == null) {
                            return;
                        }

                        // The loop bound rebuilds the series from the records on each check. Its
                        // count equals the number of records when investments sum to nonzero, and
                        // it is 0 otherwise, in which case nothing is highlighted.
                        for (int i = 0; i < buildInvestmentSeries(investmentRecords).getItemCount(); i++) {
                            investmentRenderer.getSeriesRendererAt(i)
                                    .setHighlighted(i == investmentSelection.getPointIndex());
                        }

                        pieChartView.repaint();
                    }
                });

            } else {
                setSectionVisible(varietyProfitLossContainer, varietyProfitLossTitle, refreshVarietyButton,
                        false);
                setSectionVisible(investmentProportionContainer, investmentProportionTitle,
                        refreshInvestmentButton, false);
            }
        }
    }

    /**
     * Fetches the long/short profit and loss totals and draws four comparison pies from them.
     */
    private class ComparisonTask extends AsyncTask<Object, Void, ContestRank> {

        @Override protected ContestRank doInBackground(Object... params) {

            int userId = (int) params[0];
            RemoteApiClient apiClient = RemoteApiClient.getInstance();
            ContestRank contestRank = null;
            try {
                contestRank = apiClient.getContestRank(appManager.checkSession(InvestorInfoActivity.this), userId);
            } catch (IOException | JSONException e) {

                appManager.showMessage("获取投资者交易多空盈亏失败");
                Log.e(getClass().toString(), "获取投资者交易多空盈亏失败", e);
            }

            return contestRank;
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();

            appManager.showProgress("正在获取投资者的多空盈亏信息...", InvestorInfoActivity.this);
        }

        @Override protected void onPostExecute(ContestRank contestRank) {
            super.onPostExecute(contestRank);

            appManager.hideProgress();

            if (contestRank != null) {
                // Both comparison sections are shown before the pies are added to their
                // containers.
                setSectionVisible(bullBearContainer, bullBearTitle, refreshBullBearButton,
                        true);

                setSectionVisible(comparisonProfitLossContainer, comparisonProfitLossTitle,
                        refreshComparisonProfitLossButton, true);
                // The four pies compare long versus short profit, long versus short loss, long
                // profit versus long loss, and short profit versus short loss.
                addComparisonPieChart(contestRank.getLongProfit(), contestRank.getShortProfit(), "多盈", "空盈", bullBearProfitContainer);
                addComparisonPieChart(contestRank.getLongLoss(), contestRank.getShortLoss(), "多亏", "空亏", bullBearLossContainer);
                addComparisonPieChart(contestRank.getLongProfit(), contestRank.getLongLoss(), "多盈",
                        "多亏", bullProfitLossContainer);
                addComparisonPieChart(contestRank.getShortProfit(), contestRank.getShortLoss(), "空盈",
                        "空亏", bearProfitLossContainer);
            } else {
                setSectionVisible(bullBearContainer, bullBearTitle, refreshBullBearButton,
                        false);

                setSectionVisible(comparisonProfitLossContainer, comparisonProfitLossTitle,
                        refreshComparisonProfitLossButton, false);
            }
        }
    }

    /**
     * Shows a chart section and hides its refresh button, or hides the section and shows the
     * button, so a refresh button is visible only after a failed load.
     */
    private void setSectionVisible(ViewGroup container, TextView title, Button refreshButton,
            boolean isVisible) {

        if (isVisible) {
            container.setVisibility(View.VISIBLE);
            title.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
            refreshButton.setVisibility(View.VISIBLE);
        }
    }

    @Override protected void initPage() {

        super.initPage();

        // Replaces the default action bar with a custom view that holds a back button and the
        // title that showBasicInfo fills.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_setting);

        ImageButton imageButton = (ImageButton) findViewById(R.id.actionbar_settlement_back);
        imageButton.setOnClickListener(this);

        actionBarTitle = (TextView) findViewById(R.id.actionbar_query_title_text);

    }

    @Override public void onClick(View view) {

        switch (view.getId()) {
            case R.id.actionbar_settlement_back:
                finish();
                break;
            // The capital dialog opens only after a capital fetch has succeeded. Its arguments are
            // set again on every open, so it always receives the latest capital list.
            case R.id.position_list_header:
                if (capitalList == null) {
                    appManager.showMessage("资金获取有误,暂时不支持查看");
                    break;
                }

                if (capitalDialog == null) {
                    capitalDialog = new BaseCapitalDialogFragment();
                }

                Bundle bundle = new Bundle();
                bundle.putBoolean("isTradeMater", true);

                // The cast requires the fetched list instance to be Serializable so that it can go
                // into the Bundle.
                bundle.putSerializable("investorCapitalList", (Serializable) capitalList);
                capitalDialog.setArguments(bundle);

                // 显示 Dialog
                FragmentManager fragmentManager = getSupportFragmentManager();

                capitalDialog.show(fragmentManager, "");

                break;
            // Each refresh button starts the task that fills its section. The two comparison
            // buttons share one task, and so do the bar and pie buttons.
            case R.id.btn_refresh_profit_loss_curve_chart_view://盈亏曲线
                new ProfitLossTask().execute(userId);
                break;
            case R.id.btn_refresh_variety_profit_loss_chart_view://按品种盈亏
                new ProductInvestmentTask().execute(userId);
                break;
            case R.id.btn_refresh_investment_proportion_chart_view://投资比例图
                new ProductInvestmentTask().execute(userId);
                break;
            case R.id.btn_refresh_comparison_bull_bear_chart_view://多空对比图
                new ComparisonTask().execute(userId);
                break;
            case R.id.btn_refresh_comparison_profit_loss_chart_view://盈亏对比图
                new ComparisonTask().execute(userId);
                break;
        }
    }
}
