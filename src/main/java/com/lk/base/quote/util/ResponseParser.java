package com.lk.base.quote.util;

import com.hc.hctrader.model.CurrencyInfo;
import com.hc.hctrader.module.query.model.AccountSummary;
import com.hc.hctrader.module.query.model.CapitalChange;
import com.hc.hctrader.module.query.model.CreditChange;
import com.hc.hctrader.module.query.model.PositionRecord;
import com.hc.hctrader.module.tradelive.TradeAccount;
import com.lk.a.a.market.ContractInfo;
import com.lk.a.a.market.DepthLevel;
import com.lk.a.a.market.IndicatorSeries;
import com.lk.a.a.market.Instrument;
import com.lk.a.a.market.KLine;
import com.lk.a.a.market.MarketQuote;
import com.lk.a.a.market.Order;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.Portfolio;
import com.lk.a.a.market.PriceArrays;
import com.lk.a.a.market.Tag;
import com.lk.a.a.market.TradeRecord;
import com.lk.a.a.market.TradeSegment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Decoders of the server replies. Each method takes the whole reply text (the JSON array of the
 * frame) unless it says otherwise, and throws JSONException when the reply is not laid out as
 * below.
 * <p>
 * Where the data sits: trade, query and history replies are {@code [code, "id", [status, data]]}
 * and the data is {@code c[2][1]}; market replies (511, 507) are {@code ["id" | 507, [status, data]]}
 * and the data is {@code c[1][1]}; the 2202 notification is {@code [10002, [2202, initiator,
 * [capital rows]]]}. The data is a JSON array of row objects, except 7311, 2201, 2042 and 9506,
 * whose data is one object. Keys are snake_case; prices are real prices (not scaled), times are
 * unix milliseconds and dates "yyyy-MM-dd". Every time handed to the models is turned into unix
 * seconds, since the screens read them through TimeUtils.toMillis.
 * <ul>
 * <li>instrument (511): code, instrument_id, exchange_id, product_code, product_class,
 * delivery_year, delivery_month, volume_multiple, price_tick (tick x divide_rate, an int),
 * divide_rate, dec_in_price, currency, sc_name, trading_day, expire_date, status.</li>
 * <li>margin (2029): product_code, direction, open/high/low/close/amount/volume/upper_band/average
 * (12 values, one per delivery month) - keyed product_code + direction.</li>
 * <li>commission (2020): product_code, volumes and prices, each [open, close, closeToday] - spread
 * over the 12 months under product_code + entry_bull/entry_bear (open), exit_pre_bull/exit_pre_bear
 * (close) and exit_bull/exit_bear (close today), the keys InstrumentCache looks up.</li>
 * <li>sessions (7032): product_code, segments [[startMinute, endMinute], ...] in session
 * minutes.</li>
 * <li>expire dates (7311): {instrument_id: date}; user (2042): contract_name, market_id (the
 * account status 1-9 the drawer shows), min_qty, max_qty, remark; rates (2201): {"rates":
 * {currency: rate, "BASE": 1}}, with an optional
 * "base_currency" (else the first currency other than BASE whose rate is 1).</li>
 * <li>capital (2012, 2202, 9506): account_name ("BASE" or a currency), balance, pre_balance,
 * close_profit, position_profit, open_profit, deposit, withdraw, commission, margin,
 * position_margin, available, equity, frozen (held by working open orders), optional total_credit
 * (credit limit, 0 when absent).</li>
 * <li>order (3003/3000 pushes, 2013): order_type, initiator, investor_id, order_id, request_id,
 * instrument_id, direction (1 buy, 0 sell), offset_flag, pos_type, hedge_flag, status, cond_order_type, status_msg,
 * cond_type, order_price_type, price, vol_total_original, volume_traded, volume, margin,
 * close_profit, base_rate, legs [[lotLabel, lots], ...], insert_time, optional cond_order_stop and
 * cond_order_price.</li>
 * <li>trade (2041): instrument, currency, direction, offset_flag, volume, price, commission,
 * close_profit, time, trade_id, order_ref, trading_day.</li>
 * <li>capital change (2104): symbol (currency), price (signed amount), note, quantity, time, side
 * (1 deposit, 2 withdrawal), order_id.</li>
 * <li>K-line (504, 505): symbol (date), period (instrument code), sequence, open, close, high,
 * low, average, volume, trade_count.</li>
 * <li>settlement day (9506): trading_day, summary {capital keys + time}, currencies [capital rows],
 * capital_changes [2104 rows], trades [2041 rows], positions [position lot rows: instrument,
 * direction, volume, open_price, margin, position_profit, last_price, open_time, trading_day,
 * currency], credit_changes [{time, amount, order_id, note}].</li>
 * <li>trade lives (66003): investor_id, username, name, level (1 to 3, the status the live list
 * shows).</li>
 * <li>recent quote (507, type 251): code, time, last, pre_settle, open, high, low, up_limit,
 * low_limit, volume, open_interest, turnover (money), bids [[price, volume], ...], asks [[price,
 * volume], ...].</li>
 * </ul>
 * The binary tick (market push, frame type 103) is little endian, prices times the instrument's
 * divide rate: u16 kind, u16 length + code (UTF-8); kind 513 (full) i64 time ms, i32 last,
 * pre_settle, open, high, low, up_limit, low_limit, i64 volume, i64 open_interest, i64 turnover
 * (money), u8 n x (i32 bid, bid volume, ask, ask volume); kind 514 (depth change) u8 n x (i8 level,
 * u8 side 1 bid / 2 ask, i32 price, i32 volume).
 * <p>
 * A quote lands in {@link Order} as the screens read it: symbol = instrument code, code = the
 * instrument's trading day (511 trading_day, as the chart screens compare and date bars by it),
 * closeCount = kind, createTime = time (ms), lots = session minute of that time, price = last,
 * commission = pre-settlement, profit = open, stopPrice = high, filledPrice = low, margin = upper
 * limit, fee = lower limit, exitLots = total volume, orderType = open interest, tradeAmount =
 * turnover, triggerFlag = volume since the previous quote of that code, flowNo = open interest
 * change since then; fills = depth levels (price/volume = bid and its volume, amount/orders = ask
 * and its volume); kind 514 gives
 * executions (sequence = level, fillQty = side, fillPrice = price, fillType = volume).
 * <p>
 * A capital row lands in {@link Portfolio} as its derived getters and the capital screens read it
 * (equity = closeProfit + openProfit + withdraw + margin, available = closeProfit + margin):
 * closeProfit = available - position_profit (the client adds its own floating profit to it), margin
 * = position_profit (moved by the ticks and fills), openProfit = frozen, withdraw = margin, deposit
 * = close_profit, commission, positionMargin = position_margin (maintenance margin), preBalance =
 * total_credit (credit limit); balance, positionProfit, available and equity keep their own keys.
 * <p>
 * A trade row lands in {@link MarketQuote} as the trade lists read it: tradingDay = instrument code,
 * exchange = currency, askVolume = direction, flag = offset flag, tradingStatus = volume,
 * settlement = price, lowPrice = commission, bidPrice = close profit, volume = time (seconds),
 * instrumentId = trade id, remark = order ref, source = trading day.
 * <p>
 * An order row lands in {@link OrderRequest} as OrderReturnHandler reads it (protocol notes 3.2):
 * orderType, strategyId = initiator, requestId and batchId = investor id, symbol2 = order id (the
 * instrument in the order query lists, parseOrderList),
 * account = request id (the instrument when there is none), tradeNo and accountId = instrument, direction and takeProfit = direction,
 * side = offset flag, maxSlippage and offsetFlag = position type, hedgeFlag and comment = hedge flag, orderStatus,
 * offsetFlag2 = conditional order type, statusText, filledQty = scheduled_time for a time condition
 * (cond_order_type 1) and cond_type otherwise, priority = cond_type, seqNo =
 * order price type, priceHigh = price (a trade's price; an order's price, its average price once
 * filled), quantity = price (where the order rows, queries and notices show an order's price), multiplier and timeInForce = ordered volume, triggerPrice = volume traded, hedgeFlag2 =
 * volume (a trade's own lots; the lots an order has traded), marginCall = margin, priceLow = close profit,
 * groupId = base rate, legs, createTime = insert time (seconds), autoClose/averagePrice = the price
 * condition; the strategy keys land where StrategyHelper keeps them: maxLevel = stop_type,
 * brokerName = up_level, note = down_level, tag = up_price, symbol = down_price (levels and prices
 * as text, arrays as their JSON text).
 */
public class ResponseParser {

    /**
     * Volume and open interest of the last quote of each code, for the per-quote differences.
     */
    private static final Map<String, long[]> lastTotals = new HashMap<String, long[]>();

    private static JSONArray tradeData(String content) throws JSONException {
        return new JSONArray(content).getJSONArray(2).getJSONArray(1);
    }

    private static JSONObject tradeObject(String content) throws JSONException {
        return new JSONArray(content).getJSONArray(2).getJSONObject(1);
    }

    private static JSONArray marketData(String content) throws JSONException {
        return new JSONArray(content).getJSONArray(1).getJSONArray(1);
    }

    private static double[] toDoubles(JSONArray array) throws JSONException {
        double[] values = new double[array == null ? 0 : array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getDouble(i);
        }
        return values;
    }

    private static double[] repeat(double value) {
        double[] values = new double[12];
        for (int i = 0; i < values.length; i++) {
            values[i] = value;
        }
        return values;
    }

    private static long toSeconds(long millis) {
        return millis / 1000;
    }

    /**
     * Unix seconds of the local midnight of a "yyyy-MM-dd" date.
     */
    private static long dateToSeconds(String date) {
        Calendar c = TimeUtils.parseDate(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return toSeconds(c.getTimeInMillis());
    }

    // ---- login tables ----

    public static Map<String, Instrument> parseInstruments(String content, Map<String, String> expireDates) throws JSONException {
        JSONArray rows = marketData(content);
        Map<String, Instrument> map = new LinkedHashMap<String, Instrument>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            Instrument instrument = new Instrument();
            instrument.setCode(row.getString("code"));
            instrument.setInstrumentId(row.getInt("instrument_id"));
            instrument.setExchangeId(row.getString("exchange_id"));
            instrument.setProductCode(row.getString("product_code"));
            instrument.setProductClass(row.optInt("product_class"));
            instrument.setDeliveryMonth(row.getInt("delivery_month"));
            instrument.setVolumeMultiple(row.getInt("volume_multiple"));
            instrument.setPriceTick(row.getInt("price_tick"));
            instrument.setDivideRate(row.getInt("divide_rate"));
            instrument.setDecInPrice(row.getInt("dec_in_price"));
            instrument.setCurrency(row.getString("currency"));
            instrument.setScName(row.optString("sc_name"));
            instrument.setTradingDay(row.optString("trading_day"));
            instrument.setStatus(row.optString("status"));
            String expireDate = expireDates == null ? null : expireDates.get(instrument.getCode());
            instrument.setExpireDate(expireDate != null ? expireDate : row.optString("expire_date"));
            map.put(instrument.getCode(), instrument);
        }
        return map;
    }

    public static Map<String, String> parseExpireDates(String content) throws JSONException {
        JSONObject object = tradeObject(content);
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.getString(key));
        }
        return map;
    }

    public static Map<String, IndicatorSeries> parseRateTable(String content) throws JSONException {
        JSONArray rows = tradeData(content);
        Map<String, IndicatorSeries> map = new HashMap<String, IndicatorSeries>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            IndicatorSeries series = new IndicatorSeries();
            series.setOpen(toDoubles(row.getJSONArray("open")));
            series.setHigh(toDoubles(row.getJSONArray("high")));
            series.setLow(toDoubles(row.optJSONArray("low")));
            series.setClose(toDoubles(row.optJSONArray("close")));
            series.setAmount(toDoubles(row.optJSONArray("amount")));
            series.setVolume(toDoubles(row.optJSONArray("volume")));
            series.setUpperBand(toDoubles(row.optJSONArray("upper_band")));
            series.setAverage(toDoubles(row.optJSONArray("average")));
            map.put(row.getString("product_code") + row.getInt("direction"), series);
        }
        return map;
    }

    public static Map<String, PriceArrays> parseLimitTable(String content) throws JSONException {
        JSONArray rows = tradeData(content);
        Map<String, PriceArrays> map = new HashMap<String, PriceArrays>();
        String[][] keys = {{"entry_bull", "entry_bear"}, {"exit_pre_bull", "exit_pre_bear"}, {"exit_bull", "exit_bear"}};
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            double[] volumes = toDoubles(row.getJSONArray("volumes"));
            double[] prices = toDoubles(row.getJSONArray("prices"));
            for (int k = 0; k < keys.length && k < volumes.length && k < prices.length; k++) {
                for (String key : keys[k]) {
                    PriceArrays arrays = new PriceArrays();
                    arrays.setVolumes(repeat(volumes[k]));
                    arrays.setPrices(repeat(prices[k]));
                    map.put(row.getString("product_code") + key, arrays);
                }
            }
        }
        return map;
    }

    public static Map<String, List<TradeSegment>> parseTradingSessions(String content) throws JSONException {
        JSONArray rows = tradeData(content);
        Map<String, List<TradeSegment>> map = new HashMap<String, List<TradeSegment>>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            JSONArray segments = row.getJSONArray("segments");
            List<TradeSegment> list = new ArrayList<TradeSegment>();
            int x = 0;
            for (int j = 0; j < segments.length(); j++) {
                JSONArray pair = segments.getJSONArray(j);
                TradeSegment segment = new TradeSegment();
                segment.setSequence(pair.getInt(0));
                segment.setEndSequence(pair.getInt(1));
                segment.setWidth(pair.getInt(1) - pair.getInt(0));
                segment.setStartX(x);
                segment.setStartPos(x);
                x += pair.getInt(1) - pair.getInt(0);
                segment.setEndPos(x);
                segment.setType(j);
                list.add(segment);
            }
            map.put(row.getString("product_code"), list);
        }
        return map;
    }

    public static ContractInfo parseUserInfo(String content) throws JSONException {
        JSONObject object = tradeObject(content);
        ContractInfo info = new ContractInfo();
        info.setContractName(object.optString("contract_name"));
        info.setMarketId(object.optInt("market_id"));
        info.setMinQty(object.getInt("min_qty"));
        info.setMaxQty(object.optInt("max_qty"));
        info.setRemark(object.optString("remark"));
        return info;
    }

    public static CurrencyInfo parseCurrencyInfo(String content) throws JSONException {
        JSONObject object = tradeObject(content);
        JSONObject rates = object.getJSONObject("rates");
        Map<String, Double> map = new HashMap<String, Double>();
        String base = object.optString("base_currency", null);
        Iterator<String> keys = rates.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            double rate = rates.getDouble(key);
            map.put(key, rate);
            if (base == null && !"BASE".equals(key) && rate == 1) {
                base = key;
            }
        }
        CurrencyInfo info = new CurrencyInfo();
        info.setBaseCurrency(base == null ? "BASE" : base);
        info.setCurrencyExchangeRateMap(map);
        return info;
    }

    // ---- quotes ----

    public static Order parseBinaryTrade(byte[] payload) {
        int kind = ByteUtils.readShort(payload, 0) & 0xffff;
        int length = ByteUtils.readShort(payload, 2) & 0xffff;
        String code = ByteUtils.readString(payload, 4, length);
        int offset = 4 + length;
        Instrument instrument = InstrumentCache.getInstrumentByCode(code);
        double rate = instrument == null || instrument.getDivideRate() == 0 ? 1 : instrument.getDivideRate();
        Order quote = new Order(code);
        quote.setCode(instrument == null ? null : instrument.getTradingDay());
        quote.setCloseCount(kind);
        if (kind == 513) {
            long time = ByteUtils.readLittleEndianLong(payload, offset);
            offset += 8;
            double[] prices = new double[7];
            for (int i = 0; i < prices.length; i++) {
                prices[i] = ByteUtils.readLittleEndianInt(payload, offset) / rate;
                offset += 4;
            }
            long volume = ByteUtils.readLittleEndianLong(payload, offset);
            long openInterest = ByteUtils.readLittleEndianLong(payload, offset + 8);
            long turnover = ByteUtils.readLittleEndianLong(payload, offset + 16);
            offset += 24;
            fillQuote(quote, time, prices, volume, openInterest, turnover);
            int n = payload[offset++] & 0xff;
            for (int i = 0; i < n; i++) {
                DepthLevel level = new DepthLevel();
                level.setPrice(ByteUtils.readLittleEndianInt(payload, offset) / rate);
                level.setVolume(ByteUtils.readLittleEndianInt(payload, offset + 4));
                level.setAmount(ByteUtils.readLittleEndianInt(payload, offset + 8) / rate);
                level.setOrders(ByteUtils.readLittleEndianInt(payload, offset + 12));
                offset += 16;
                quote.getFills().add(level);
            }
        } else {
            int n = payload[offset++] & 0xff;
            for (int i = 0; i < n; i++) {
                Order.Execution execution = new Order.Execution();
                execution.setSequence(payload[offset]);
                execution.setFillQty(payload[offset + 1] & 0xff);
                execution.setFillPrice(ByteUtils.readLittleEndianInt(payload, offset + 2) / rate);
                execution.setFillType(ByteUtils.readLittleEndianInt(payload, offset + 6));
                offset += 10;
                quote.addExecution(execution);
            }
        }
        return quote;
    }

    /**
     * prices: last, pre-settlement, open, high, low, upper limit, lower limit.
     */
    private static void fillQuote(Order quote, long time, double[] prices, long volume, long openInterest, long turnover) {
        quote.setCreateTime(time);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        quote.setLots(TimeUtils.toSessionMinute(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
        quote.setPrice(prices[0]);
        quote.setCommission(prices[1]);
        quote.setProfit(prices[2]);
        quote.setStopPrice(prices[3]);
        quote.setFilledPrice(prices[4]);
        quote.setMargin(prices[5]);
        quote.setFee(prices[6]);
        quote.setExitLots((int) volume);
        quote.setOrderType((int) openInterest);
        quote.setTradeAmount(turnover);
        synchronized (lastTotals) {
            long[] last = lastTotals.get(quote.getSymbol());
            if (last != null && volume >= last[0]) {
                quote.setTriggerFlag((int) (volume - last[0]));
                quote.setFlowNo((int) (openInterest - last[1]));
            }
            lastTotals.put(quote.getSymbol(), new long[]{volume, openInterest});
        }
    }

    public static List<Order> parseTrades(String content) throws JSONException {
        JSONArray rows = marketData(content);
        List<Order> quotes = new ArrayList<Order>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            Order quote = new Order(row.getString("code"));
            Instrument instrument = InstrumentCache.getInstrumentByCode(row.getString("code"));
            quote.setCode(instrument == null ? null : instrument.getTradingDay());
            quote.setCloseCount(513);
            double[] prices = {row.getDouble("last"), row.getDouble("pre_settle"), row.getDouble("open"), row.getDouble("high"),
                    row.getDouble("low"), row.getDouble("up_limit"), row.getDouble("low_limit")};
            fillQuote(quote, row.getLong("time"), prices, row.getLong("volume"), row.optLong("open_interest"),
                    row.optLong("turnover"));
            JSONArray bids = row.optJSONArray("bids");
            JSONArray asks = row.optJSONArray("asks");
            int n = Math.max(bids == null ? 0 : bids.length(), asks == null ? 0 : asks.length());
            for (int j = 0; j < n; j++) {
                DepthLevel level = new DepthLevel();
                if (bids != null && j < bids.length()) {
                    level.setPrice(bids.getJSONArray(j).getDouble(0));
                    level.setVolume(bids.getJSONArray(j).getInt(1));
                }
                if (asks != null && j < asks.length()) {
                    level.setAmount(asks.getJSONArray(j).getDouble(0));
                    level.setOrders(asks.getJSONArray(j).getInt(1));
                }
                quote.getFills().add(level);
            }
            quotes.add(quote);
        }
        return quotes;
    }

    /**
     * The first quote of a 507 reply, or null when it holds none.
     */
    public static Order parseTrade(String content) throws JSONException {
        List<Order> quotes = parseTrades(content);
        return quotes.isEmpty() ? null : quotes.get(0);
    }

    // ---- history ----

    public static List<KLine> parseKlines(String content) throws JSONException {
        JSONArray status = new JSONArray(content).getJSONArray(2);
        List<KLine> bars = new ArrayList<KLine>();
        if (status.length() < 2) {
            return bars;
        }
        JSONArray rows = status.getJSONArray(1);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            KLine bar = new KLine();
            bar.setSymbol(row.getString("symbol"));
            bar.setPeriod(row.getString("period"));
            bar.setSequence(row.getInt("sequence"));
            bar.setStartPrice(row.getDouble("open"));
            bar.setEndPrice(row.getDouble("close"));
            bar.setHighestPrice(row.getDouble("high"));
            bar.setLowestPrice(row.getDouble("low"));
            bar.setAveragePrice(row.optDouble("average"));
            bar.setVolume(row.getInt("volume"));
            bar.setTradeCount(row.optInt("trade_count"));
            bars.add(bar);
        }
        return bars;
    }

    // ---- orders and trades ----

    /**
     * A strategy level or price as the order row carries it: absent or null gives null, an array
     * (trailing levels, "ask_bid_price" prices) its JSON text, anything else its plain text.
     */
    public static String optText(JSONObject row, String key) {
        return row.isNull(key) ? null : String.valueOf(row.opt(key));
    }

    public static OrderRequest toOrder(JSONObject row) throws JSONException {
        OrderRequest order = new OrderRequest();
        order.setOrderType((short) row.getInt("order_type"));
        order.setStrategyId(row.optInt("initiator"));
        order.setRequestId(row.optInt("investor_id"));
        order.setBatchId(row.optInt("investor_id"));
        order.setSymbol2(row.getString("order_id"));
        // A row that answers no request (a strategy's) names its instrument here, where
        // StrategyHelper looks the instrument up.
        order.setAccount(row.optString("request_id").isEmpty() ? row.getString("instrument_id") : row.getString("request_id"));
        order.setTradeNo(row.getString("instrument_id"));
        order.setAccountId(row.getString("instrument_id"));
        order.setDirection(row.getInt("direction"));
        order.setTakeProfit(row.getInt("direction"));
        order.setSide((short) row.getInt("offset_flag"));
        order.setMaxSlippage(row.optInt("pos_type"));
        order.setOffsetFlag(row.optInt("pos_type"));
        order.setHedgeFlag(row.optInt("hedge_flag"));
        order.setComment(String.valueOf(row.optInt("hedge_flag")));
        order.setOrderStatus((short) row.getInt("status"));
        order.setOffsetFlag2(row.optInt("cond_order_type"));
        order.setStatusText(row.optString("status_msg"));
        // A time condition's trigger time (seconds of the day), where the rows and screens read it;
        // the strategy rows' cond_type (7, 8) otherwise.
        order.setFilledQty(row.optInt("cond_order_type") == 1 ? row.optInt("scheduled_time") : row.optInt("cond_type"));
        order.setPriority(row.optInt("cond_type"));
        order.setMaxLevel(row.optInt("stop_type"));
        order.setBrokerName(optText(row, "up_level"));
        order.setNote(optText(row, "down_level"));
        order.setTag(optText(row, "up_price"));
        order.setSymbol(optText(row, "down_price"));
        order.setSeqNo(row.optInt("order_price_type"));
        order.setPriceHigh(row.optDouble("price"));
        order.setQuantity(row.optDouble("price"));
        order.setMultiplier(row.optInt("vol_total_original"));
        order.setTimeInForce(row.optInt("vol_total_original"));
        order.setTriggerPrice(row.optInt("volume_traded"));
        order.setHedgeFlag2(row.optInt("volume"));
        order.setMarginCall(row.optDouble("margin"));
        order.setPriceLow(row.optDouble("close_profit"));
        order.setGroupId((int) row.optDouble("base_rate", 1));
        order.setCreateTime(toSeconds(row.optLong("insert_time")));
        order.setAutoClose("U".equals(row.optString("cond_order_stop")));
        order.setAveragePrice(row.optDouble("cond_order_price"));
        List<Tag> legs = new ArrayList<Tag>();
        JSONArray rows = row.optJSONArray("legs");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            Tag leg = new Tag();
            leg.setLabel(rows.getJSONArray(i).getString(0));
            leg.setRank(rows.getJSONArray(i).getInt(1));
            legs.add(leg);
        }
        order.setLegs(legs);
        return order;
    }

    /**
     * The order of a 3003 or 3000 push.
     */
    public static OrderRequest parseOrderDetail(String content) throws JSONException {
        return toOrder(tradeData(content).getJSONObject(0));
    }

    /**
     * The rows of an order query (2013), for the order lists: these read the instrument code from
     * symbol2 (the in-chart query dialog), tradeNo or accountId.
     */
    public static List<OrderRequest> parseOrderList(String content) throws JSONException {
        JSONArray status = new JSONArray(content).getJSONArray(2);
        List<OrderRequest> orders = new ArrayList<OrderRequest>();
        JSONArray rows = status.length() > 1 ? status.getJSONArray(1) : new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            OrderRequest order = toOrder(rows.getJSONObject(i));
            order.setSymbol2(order.getTradeNo());
            orders.add(order);
        }
        return orders;
    }

    /**
     * Takes the rows themselves (the data array of a 2041 reply).
     */
    public static List<MarketQuote> parseTradeRecords(JSONArray rows) throws JSONException {
        List<MarketQuote> trades = new ArrayList<MarketQuote>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            MarketQuote trade = new MarketQuote();
            trade.setTradingDay(row.getString("instrument"));
            trade.setExchange(row.getString("currency"));
            trade.setAskVolume(row.getInt("direction"));
            trade.setFlag((byte) row.getInt("offset_flag"));
            trade.setTradingStatus(row.getInt("volume"));
            trade.setSettlement(row.getDouble("price"));
            trade.setLowPrice(row.optDouble("commission"));
            trade.setBidPrice(row.optDouble("close_profit"));
            trade.setVolume(toSeconds(row.getLong("time")));
            trade.setInstrumentId(row.optString("trade_id"));
            trade.setRemark(row.optString("order_ref"));
            trade.setSource(row.optString("trading_day"));
            trades.add(trade);
        }
        return trades;
    }

    static TradeRecord toCapitalDelta(JSONObject row) throws JSONException {
        TradeRecord record = new TradeRecord();
        record.setSymbol(row.optString("symbol"));
        record.setPrice(row.getDouble("price"));
        record.setNote(row.optString("note"));
        record.setQuantity(row.optInt("quantity"));
        record.setTime(toSeconds(row.getLong("time")));
        record.setSide(row.optInt("side"));
        record.setOrderId(row.optLong("order_id"));
        return record;
    }

    public static List<TradeRecord> parseCapitalDeltas(String content) throws JSONException {
        JSONArray rows = tradeData(content);
        List<TradeRecord> records = new ArrayList<TradeRecord>();
        for (int i = 0; i < rows.length(); i++) {
            records.add(toCapitalDelta(rows.getJSONObject(i)));
        }
        return records;
    }

    // ---- capital ----

    static Portfolio toCapital(JSONObject row) throws JSONException {
        Portfolio capital = new Portfolio();
        capital.setAccountName(row.getString("account_name"));
        capital.setBalance(row.optDouble("balance"));
        capital.setPreBalance(row.optDouble("total_credit", 0));
        capital.setCloseProfit(row.optDouble("available") - row.optDouble("position_profit"));
        capital.setPositionProfit(row.optDouble("position_profit"));
        capital.setOpenProfit(row.optDouble("frozen", 0));
        capital.setDeposit(row.optDouble("close_profit"));
        capital.setWithdraw(row.optDouble("margin"));
        capital.setCommission(row.optDouble("commission"));
        capital.setMargin(row.optDouble("position_profit"));
        capital.setPositionMargin(row.optDouble("position_margin"));
        capital.setAvailable(row.optDouble("available"));
        capital.setEquity(row.optDouble("equity"));
        return capital;
    }

    public static List<Portfolio> toCapitals(JSONArray rows) throws JSONException {
        List<Portfolio> capitals = new ArrayList<Portfolio>();
        for (int i = 0; i < rows.length(); i++) {
            capitals.add(toCapital(rows.getJSONObject(i)));
        }
        return capitals;
    }

    /**
     * The investor a 2202 capital notification is for.
     */
    public static int parseInitiator(String content) throws JSONException {
        return new JSONArray(content).getJSONArray(1).getInt(1);
    }

    /**
     * The capital rows of a 2202 notification.
     */
    public static List<Portfolio> parseSettlementDetail(String content) throws JSONException {
        return toCapitals(new JSONArray(content).getJSONArray(1).getJSONArray(2));
    }

    // ---- settlement (9506, one frame per trading day) ----

    private static JSONObject settlementDay(String content) throws JSONException {
        JSONArray status = new JSONArray(content).getJSONArray(2);
        return status.length() > 1 ? status.getJSONObject(1) : null;
    }

    private static AccountSummary toSummary(JSONObject row, String tradingDay) throws JSONException {
        AccountSummary summary = new AccountSummary();
        summary.setCurrency(row.optString("account_name"));
        summary.setTradingDay(tradingDay);
        summary.setTime(toSeconds(row.optLong("time")));
        summary.setPreBalance(row.optDouble("pre_balance"));
        summary.setBalance(row.optDouble("balance"));
        summary.setDepositWithdraw(row.optDouble("deposit") - row.optDouble("withdraw"));
        summary.setCloseProfit(row.optDouble("close_profit"));
        summary.setPositionProfit(row.optDouble("position_profit"));
        summary.setCommission(row.optDouble("commission"));
        summary.setMargin(row.optDouble("margin"));
        summary.setAvailable(row.optDouble("available"));
        summary.setTotalCredit(row.optDouble("total_credit", 0));
        summary.setInOutCredit(row.optDouble("in_out_credit", 0));
        summary.setAvailableCredit(row.optDouble("available_credit", 0));
        return summary;
    }

    /**
     * The base summary of the day, or null for a frame without a day (the stream's end).
     */
    public static AccountSummary parseSettlementCapital(String content) throws JSONException {
        JSONObject day = settlementDay(content);
        if (day == null) {
            return null;
        }
        return toSummary(day.getJSONObject("summary"), day.getString("trading_day"));
    }

    /**
     * The trading day in unix seconds (local midnight).
     */
    public static long parseTradingDay(String content) throws JSONException {
        return dateToSeconds(settlementDay(content).getString("trading_day"));
    }

    public static List<AccountSummary> parseCurrencySettlements(String content) throws JSONException {
        JSONObject day = settlementDay(content);
        JSONArray rows = day.getJSONArray("currencies");
        List<AccountSummary> list = new ArrayList<AccountSummary>();
        for (int i = 0; i < rows.length(); i++) {
            list.add(toSummary(rows.getJSONObject(i), day.getString("trading_day")));
        }
        return list;
    }

    public static List<CapitalChange> parseCapitalChanges(String content) throws JSONException {
        JSONArray rows = settlementDay(content).getJSONArray("capital_changes");
        List<CapitalChange> list = new ArrayList<CapitalChange>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            CapitalChange change = new CapitalChange();
            change.setDate(toSeconds(row.getLong("time")));
            change.setAmount(row.getDouble("price"));
            change.setSid(row.optString("order_id"));
            list.add(change);
        }
        return list;
    }

    public static List<CreditChange> parseCreditChanges(String content) throws JSONException {
        JSONArray rows = settlementDay(content).optJSONArray("credit_changes");
        List<CreditChange> list = new ArrayList<CreditChange>();
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            CreditChange change = new CreditChange();
            change.setDate(toSeconds(row.getLong("time")));
            change.setAmount(row.getDouble("amount"));
            change.setSid(row.optString("order_id"));
            change.setTips(row.optString("note", null));
            list.add(change);
        }
        return list;
    }

    public static List<com.hc.hctrader.module.query.model.TradeRecord> parseSettlementTrades(String content) throws JSONException {
        JSONArray rows = settlementDay(content).getJSONArray("trades");
        List<com.hc.hctrader.module.query.model.TradeRecord> list = new ArrayList<com.hc.hctrader.module.query.model.TradeRecord>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            com.hc.hctrader.module.query.model.TradeRecord trade = new com.hc.hctrader.module.query.model.TradeRecord();
            trade.setTradeTime(toSeconds(row.getLong("time")));
            trade.setTradeNo(row.optString("trade_id"));
            trade.setInstrumentId(row.getString("instrument"));
            trade.setExchange(row.optString("exchange_id"));
            trade.setDirection(row.getInt("direction"));
            trade.setType(row.getInt("offset_flag"));
            trade.setPrice(row.getDouble("price"));
            trade.setVolume(row.getLong("volume"));
            trade.setCommission(row.optDouble("commission"));
            trade.setCloseProfit(row.optDouble("close_profit"));
            trade.setCurrency(row.optString("currency"));
            trade.setRate(row.optDouble("rate"));
            list.add(trade);
        }
        return list;
    }

    public static List<PositionRecord> parseSettlementPositions(String content) throws JSONException {
        JSONArray rows = settlementDay(content).getJSONArray("positions");
        List<PositionRecord> list = new ArrayList<PositionRecord>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            PositionRecord position = new PositionRecord();
            position.setDate(dateToSeconds(row.getString("trading_day")));
            position.setTime(toSeconds(row.optLong("open_time")));
            position.setExchange(row.optString("exchange_id"));
            position.setInstrument(row.getString("instrument"));
            position.setDirection(row.getInt("direction"));
            position.setOriginCost(row.optDouble("origin_cost"));
            position.setCost(row.getDouble("open_price"));
            position.setClosePrice(row.optDouble("last_price"));
            position.setVolume(row.getLong("volume"));
            position.setMargin(row.optDouble("margin"));
            position.setProfit(row.optDouble("position_profit"));
            position.setCurrency(row.optString("currency"));
            position.setRate(row.optDouble("rate"));
            list.add(position);
        }
        return list;
    }

    // ---- trade lives (66003) ----

    public static List<TradeAccount> parseTradeLives(String content) throws JSONException {
        JSONArray rows = tradeData(content);
        List<TradeAccount> accounts = new ArrayList<TradeAccount>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            TradeAccount account = new TradeAccount();
            account.setAccountId(row.getInt("investor_id"));
            account.setSeatNo(row.optString("username"));
            account.setInstrumentCode(row.optString("name"));
            account.setStatus(row.getInt("level"));
            accounts.add(account);
        }
        return accounts;
    }
}
