/*
 * Builds a TradeConfig that holds an instrument's day bars as positions, its minute bars as
 * orders, a balance price, an enabled flag and a currency value. run sends two requests at once:
 * day history at offset -250 from startDate, and minute history for startDate. Each callback
 * gathers parsed bars until a response for which isOneWay is true, then hands its list over and
 * calls onBothLoaded. Once both lists are in, onBothLoaded either derives balance and delivers,
 * or, if startDate had no minute bars, requests the minute bars of the newest day bar with volume,
 * and that callback delivers instead.
 */
package com.hc.hctrader.data.callback;

import android.content.Context;

import com.hc.hctrader.base2.AppSettings;
import com.lk.base.quote.Response;
import com.lk.base.quote.ConnectionManager;
import com.lk.quote.market.callback.BaseResponseCallback;
import com.lk.a.a.market.KLine;
import com.lk.trade.order.SessionManager;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.trade.core.util.JsonParser;
import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class KLineLoader extends HandlerTask {

    private String instrumentId;
    private String startDate;
    private Context context;
    /**
     * Counts the two initial requests for onBothLoaded; run resets it.
     */
    private int pendingCount;
    /**
     * Set by the first reported result or error so that anything reported later is dropped.
     */
    private boolean finished;
    /**
     * Result passed to the listener on success; run creates a new one each time, so a result
     * already delivered is not changed by a later run.
     */
    private TradeConfig klineData;


    public KLineLoader(LoadListener listener, String instrumentId, String startDate, Context context) {
        super(listener);
        this.instrumentId = instrumentId;
        this.startDate = startDate;
        this.context = context;
    }

    @Override
    public void run() {
        SessionManager session = SessionManager.getInstance();
        klineData = new TradeConfig();
        klineData.setAccount(instrumentId);
        pendingCount = 0;
        finished = false;
        try {
            // Both requests go out back to back; their callbacks can finish in either order, and
            // only onBothLoaded's count of 2 joins them.
            session.requestHistoryByOffset(instrumentId, startDate, -250, new DayKLineCallback());
            session.requestHistoryByDate(instrumentId, startDate, startDate, new KLineDataCallback(false));
        } catch (Exception e) {
            // Only failures thrown while sending land here; failures in responses are reported by
            // the callbacks.
            reportError(context.getString(R.string.k_line_recent_k_line), e);
        }
    }

    private void reportError(final String message, final Exception e) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!finished) {
                    finished = true;
                    listener.onError(message, e);
                }
            }
        });
    }

    private void deliverResult() {
        post(new Runnable() {
            @Override
            public void run() {
                if (!finished) {
                    finished = true;
                    listener.onSuccess(klineData);
                }
            }
        });
    }

    /**
     * Runs once per initial request and acts on the second call. With minute bars present, balance
     * comes from the day bars. If the first minute bar's symbol matches the newest day bar,
     * balance uses the day before it when there are more than 2 day bars (5 bars give index 3),
     * otherwise the newest bar. If the symbols differ, enabled is set and the newest bar is used.
     * With no day bars, only enabled is set.
     */
    private void onBothLoaded() {
        pendingCount++;
        if (pendingCount == 2) {
            List<KLine> p = klineData.getPositions();
            List<KLine> o = klineData.getOrders();
            if (klineData.getOrders().size() > 0) {
                if (klineData.getPositions().size() > 0) { //非新品种

                    KLine lastDay = p.get(p.size() - 1);
                    if (o.get(0).getSymbol().equals(lastDay.getSymbol())) { //当天
                        if (p.size() > 2) {
                            KLine kLine = p.get(p.size() - 2); // 昨日结算
                            klineData.setBalance(kLine.getAveragePrice());
                        } else {
                            klineData.setBalance(lastDay.getAveragePrice());
                        }
                    } else {
                        //跨天了
                        klineData.setEnabled(true);
                        klineData.setBalance(lastDay.getAveragePrice());
                    }
                } else {
                    klineData.setEnabled(true); //新品种
                }
                deliverResult();
            } else {
                // With no minute bars for startDate, scan from the newest day bar back to the
                // first with non-zero volume. That day becomes startDate and currency, and its
                // minute bars are fetched with minute set. If no bar has volume, or there are no
                // day bars, firstDay stays null and an error is reported with a null exception.
                KLine firstDay = null;
                for (int i = p.size() - 1; i >= 0; i--) { //跳过某些东西开盘休息的日期(之前的交易日都没有成交)
                    firstDay = p.get(i);
                    if (firstDay.getVolume() == 0) {
                        firstDay = null;
                        continue;
                    }
                    firstDay.getVolume();
                    // startDate is replaced here, so error messages built later in this run name
                    // the fallback day, not the requested one.
                    startDate = firstDay.getSymbol();
                    klineData.setCurrency(startDate);
                    // The follow-up is sent through the AppSettings executor rather than from
                    // inside this callback. A failure to send it is reported through reportError.
                    AppSettings.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            SessionManager session = SessionManager.getInstance();
                            try {
                                session.requestHistoryByDate(instrumentId, startDate, startDate, new KLineDataCallback(true));
                            } catch (Exception e) {
                                reportError(context.getString(R.string.k_line_get_min_data) + startDate + context.getString(R.string.trade_flash_close), e);
                            }
                        }
                    });
                    // Only one fallback request is sent, for the newest day with volume.
                    break;
                }
                if (firstDay == null) { //一个交易日都没成交

                    reportError(context.getString(R.string.k_line_no_data), null);
                }
            }
        }
    }


    /**
     * Collects day bars from every successful response and publishes them as positions only on the
     * response for which isOneWay is true, which is also when this request is counted.
     */
    private class DayKLineCallback extends BaseResponseCallback {
        List<KLine> dayBars = new ArrayList<>();

        @Override
        public void onResponse(Response response) {
            if (response.isOneWay()) {
                klineData.setPositions(dayBars);
                onBothLoaded();
            } else if (response.isSuccess()) {
                try {
                    dayBars.addAll(JsonParser.parseDayKLines(response
                            .getContent()));
                } catch (JSONException e) {
                    reportError(context.getString(R.string.k_line_day_k_line), e);
                }
            } else {
                reportError(context.getString(R.string.k_line_day_k_line_response)
                        + response.getMessage(), null);
            }

        }
    }


    /**
     * Collects minute bars for one day. With minute false it is an initial request that feeds
     * onBothLoaded; with minute true it is the fallback request and delivers the result itself.
     */
    private class KLineDataCallback extends BaseResponseCallback {
        private boolean minute;
        private List<KLine> bars = new ArrayList<>();

        public KLineDataCallback(boolean minute) {
            this.minute = minute;
        }

        @Override
        public void onResponse(Response response) {
            if (response.isOneWay()) {
                // Bars are sorted ascending by sequence first, because the first bar supplies the
                // default balance and the bars become orders in this order.
                Collections.sort(bars, new Comparator<KLine>() {
                    @Override
                    public int compare(KLine first, KLine second) {
                        return first.getSequence() - second.getSequence();
                    }
                });
                List tradingSigs = (List) ((Map) ConnectionManager.getInstance().getSession().getAttribute("com.lk.lktrader.trading_sig"))
                        .get(InstrumentCache.getInstrumentByCode(instrumentId).getProductCode());
                if (bars.size() > 0) {
                    KLine pos = bars.get(0);
                    double lastPrice = pos.getAveragePrice();
                    // The first bar's average price is only a default when nothing has set a
                    // positive balance; in minute mode it is overwritten just below.
                    if (klineData.getBalance() <= 0) {
                        klineData.setBalance(lastPrice);
                    }
                }
                if (minute) {
                    if (bars.size() > 0) {
                        List<KLine> p = klineData.getPositions();
                        // The fallback is sent only after onBothLoaded found a day bar with
                        // volume, so p holds at least one bar here. With more than 2 bars, the
                        // second-newest average price is used; otherwise, the newest bar's start
                        // price.
                        if (p.size() > 2) {
                            KLine kLine = p.get(p.size() - 2); // 昨日结算
                            klineData.setBalance(kLine.getAveragePrice());
                        } else {
                            KLine positionBar = p.get(p.size() - 1);
                            klineData.setBalance(positionBar.getStartPrice());
                        }
                        klineData.setOrders(bars);
                        deliverResult();
                    } else {
                        // The fallback day had volume but returned no minute bars, so the load
                        // ends in an error.
                        reportError(context.getString(R.string.k_line_servicer_data), null);
                    }
                } else {
                    klineData.setOrders(bars);
                    onBothLoaded();
                }
            } else if (response.isSuccess()) {
                try {
                    List<KLine> channelBars = JsonParser.parseMinuteKLines(response
                            .getContent());
                    bars.addAll(channelBars);
                } catch (JSONException e) {
                    reportError(context.getString(R.string.k_line_trading_day_before)+ startDate + context.getString(R.string.k_line_trading_day_after), e);
                }
            } else {
                reportError(context.getString(R.string.k_line_trading_day_fail) + startDate + context.getString(R.string.trade_flash_close), null);
            }
        }
    }


}
