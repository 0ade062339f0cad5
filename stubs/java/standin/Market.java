// Stand-in for the app's market-data back end (quotes and K-line history), which can't be had
// here: the instruments come from standin/instruments.json; each one has a random price walk that
// drives the ticks, the fills and the day/minute K-lines, which are kept so repeated queries agree.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Loads the instruments from the class-path resource standin/instruments.json. For each one it
 * builds 300 past weekday trading days with a walk seeded by the code's hash, so a code always
 * gets the same sequence of daily moves, then shifts them so the last close equals the file's
 * start_price. Prices are held as whole ticks and become decimals or wire integers only when rows
 * are written. Each call of step() rolls the trading day after 20:00 and over weekends, moves each
 * last price by a Gaussian step kept inside limits 7% (at least one tick) either side of the
 * previous settlement, and adds it to today's bar and the current session-minute bar. Minute bars
 * of past days are made on first request from a seed of code and day and then cached. step() and
 * the bar, quote and tick queries all synchronize on the Market, because they share this walk
 * state.
 */
final class Market {

    /** One bar, prices in ticks. */
    static final class Bar {
        String day;
        int seq;
        long open, high, low, close, turnover, volume, trades, oi;

        Bar(String day, int seq, long price) {
            this.day = day;
            this.seq = seq;
            open = high = low = close = price;
        }

        void add(long price, long vol) {
            high = Math.max(high, price);
            low = Math.min(low, price);
            close = price;
            volume += vol;
            turnover += price * vol;
            trades += vol > 0 ? 1 : 0;
        }

        long average() {
            return volume > 0 ? Math.round((double) turnover / volume) : close;
        }
    }

    static final class Instrument {
        final int index;
        final String code, name, exchange, product, expireDate;
        final int multiplier, decimals, divideRate;
        final double tick, marginRate, commission;
        final List<int[]> sessions = new ArrayList<>();
        // walk state, prices in ticks
        long last, preSettle, oi;
        Bar today;
        final TreeMap<Integer, Bar> minutes = new TreeMap<>();
        final List<Bar> days = new ArrayList<>(); // finished trading days, oldest first

        Instrument(int index, Map<String, Object> m) {
            this.index = index;
            code = Json.str(m.get("code"));
            name = Json.str(m.get("name"));
            exchange = Json.str(m.get("exchange"));
            product = Json.str(m.get("product"));
            expireDate = Json.str(m.get("expire_date"));
            multiplier = (int) Json.num(m.get("multiplier"), 1);
            decimals = (int) Json.num(m.get("decimals"), 0);
            divideRate = (int) Math.pow(10, decimals);
            tick = Json.dbl(m.get("tick"), 1);
            marginRate = Json.dbl(m.get("margin_rate"), 0.1);
            commission = Json.dbl(m.get("commission"), 0);
            for (Object s : Json.list(m.get("sessions"))) {
                sessions.add(new int[]{(int) Json.num(Json.at(s, 0), 0), (int) Json.num(Json.at(s, 1), 0)});
            }
        }

        double price(long ticks) {
            return Math.round(ticks * tick * divideRate) / (double) divideRate;
        }

        long ticks(double price) {
            return Math.round(price / tick);
        }

        /** Price in the wire's integer unit (price × divideRate). */
        int scaled(long ticks) {
            return (int) Math.round(ticks * tick * divideRate);
        }

        /** Today's turnover in money: the bar's price-ticks times lots, times tick and multiplier. */
        long turnover() {
            return Math.round(today.turnover * tick * multiplier);
        }

        long upLimit() {
            return preSettle + Math.max(1, Math.round(preSettle * 0.07));
        }

        long lowLimit() {
            return preSettle - Math.max(1, Math.round(preSettle * 0.07));
        }

        long bid() {
            return last - 1;
        }

        long ask() {
            return last + 1;
        }
    }

    final Map<String, Instrument> instruments = new LinkedHashMap<>();
    private final Map<String, List<Bar>> pastMinutes = new HashMap<>();
    private final Random random = new Random();
    String tradingDay;

    Market() {
        Object data = Json.parse(resource("instruments.json"));
        tradingDay = tradingDay(LocalDateTime.now());
        for (Object o : Json.list(data)) {
            Instrument in = new Instrument(instruments.size() + 1, Json.map(o));
            instruments.put(in.code, in);
            history(in, Json.dbl(Json.map(o).get("start_price"), 1000));
        }
    }

    static String resource(String name) {
        try (InputStream is = Market.class.getResourceAsStream("/standin/" + name)) {
            if (is == null) throw new IllegalStateException("missing class-path resource standin/" + name);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = is.read(buf)) > 0; ) bos.write(buf, 0, n);
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- trading days ----
    static String tradingDay(LocalDateTime now) {
        LocalDate d = now.toLocalDate();
        if (now.getHour() >= 20) d = d.plusDays(1);
        while (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY) d = d.plusDays(1);
        return d.toString();
    }

    static LocalDate previousTradingDay(LocalDate d) {
        do {
            d = d.minusDays(1);
        } while (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY);
        return d;
    }

    static int sessionMinute(LocalDateTime t) {
        int m = t.getHour() * 60 + t.getMinute();
        return t.getHour() >= 20 ? m - 1440 : m;
    }

    /** The minute itself inside a session, else the last minute of the latest session before it (or the first session's start). */
    static int sessionBarMinute(Instrument in, int minute) {
        int bar = in.sessions.get(0)[0];
        for (int[] s : in.sessions) {
            if (minute >= s[0] && minute < s[1]) return minute;
            if (minute >= s[1]) bar = s[1] - 1;
        }
        return bar;
    }

    // ---- history: 300 past trading days generated by a seeded daily walk ----
    private void history(Instrument in, double startPrice) {
        Random r = new Random(in.code.hashCode());
        List<LocalDate> dates = new ArrayList<>();
        LocalDate d = LocalDate.parse(tradingDay);
        for (int k = 0; k < 300; k++) {
            d = previousTradingDay(d);
            dates.add(0, d);
        }
        long close = in.ticks(startPrice);
        long oi = 50000 + r.nextInt(100000);
        for (LocalDate day : dates) {
            long open = Math.max(1, close + Math.round(r.nextGaussian() * close * 0.003));
            long c = Math.max(1, open + Math.round(r.nextGaussian() * open * 0.012));
            Bar b = new Bar(day.toString(), (int) day.toEpochDay(), open);
            b.high = Math.max(open, c) + Math.round(Math.abs(r.nextGaussian()) * open * 0.005);
            b.low = Math.max(1, Math.min(open, c) - Math.round(Math.abs(r.nextGaussian()) * open * 0.005));
            b.close = c;
            b.volume = 20000 + r.nextInt(150000);
            b.trades = b.volume / 3;
            b.turnover = Math.round((b.high + b.low + c) / 3.0) * b.volume;
            oi = Math.max(1000, oi + r.nextInt(4001) - 2000);
            b.oi = oi;
            in.days.add(b);
            close = c;
        }
        // shift the generated history so that its last close is the data file's price
        long shift = in.ticks(startPrice) - close;
        for (Bar b : in.days) {
            long low = Math.max(1, b.low + shift) - b.low - shift;
            b.open += shift + low;
            b.high += shift + low;
            b.low += shift + low;
            b.close += shift + low;
            b.turnover = Math.round((b.high + b.low + b.close) / 3.0) * b.volume;
        }
        Bar lastDay = in.days.get(in.days.size() - 1);
        in.preSettle = lastDay.average();
        in.oi = lastDay.oi;
        in.last = lastDay.close;
        in.today = new Bar(tradingDay, (int) LocalDate.parse(tradingDay).toEpochDay(), in.last);
    }

    /** Minute bars of a finished day: a bridge from open to close inside the day's range, made once and kept. */
    private List<Bar> pastMinutes(Instrument in, Bar day) {
        String key = in.code + "|" + day.day;
        List<Bar> bars = pastMinutes.get(key);
        if (bars != null) return bars;
        List<Integer> mins = new ArrayList<>();
        for (int[] s : in.sessions) for (int m = s[0]; m < s[1]; m++) mins.add(m);
        int n = mins.size();
        Random r = new Random(key.hashCode());
        double[] path = new double[n];
        double w = 0;
        for (int k = 0; k < n; k++) {
            w += r.nextGaussian();
            path[k] = w;
        }
        int hiAt = r.nextInt(n), loAt = r.nextInt(n);
        bars = new ArrayList<>();
        long prev = day.open, volLeft = day.volume;
        for (int k = 0; k < n; k++) {
            double bridge = path[k] - path[n - 1] * (k + 1) / n; // zero at the end
            long p = Math.round(day.open + (day.close - day.open) * (k + 1.0) / n + bridge * Math.max(1, (day.high - day.low) / 12.0));
            p = Math.max(day.low, Math.min(day.high, p));
            if (k == n - 1) p = day.close;
            Bar b = new Bar(day.day, mins.get(k), prev);
            b.add(p, 0);
            if (k == hiAt) b.high = day.high;
            if (k == loAt) b.low = day.low;
            long vol = k == n - 1 ? volLeft : Math.min(volLeft, day.volume / n + r.nextInt((int) Math.max(1, day.volume / n)));
            volLeft -= vol;
            b.volume = vol;
            b.trades = vol / 3;
            b.turnover = (b.high + b.low + b.close) / 3 * vol;
            b.oi = day.oi;
            bars.add(b);
            prev = p;
        }
        pastMinutes.put(key, bars);
        return bars;
    }

    // ---- the live walk ----
    /** One step of every walk; returns true when the trading day changed. */
    synchronized boolean step() {
        LocalDateTime now = LocalDateTime.now();
        boolean rolled = false;
        String day = tradingDay(now);
        if (!day.equals(tradingDay)) {
            for (Instrument in : instruments.values()) {
                in.days.add(in.today);
                in.preSettle = in.today.average();
                in.today = new Bar(day, (int) LocalDate.parse(day).toEpochDay(), in.last);
                in.minutes.clear();
            }
            tradingDay = day;
            rolled = true;
        }
        int minute = sessionMinute(now);
        for (Instrument in : instruments.values()) {
            long move = Math.round(random.nextGaussian() * 1.2);
            if (in.last > in.preSettle * 1.05) move -= 1;
            if (in.last < in.preSettle * 0.95) move += 1;
            in.last = Math.max(in.lowLimit(), Math.min(in.upLimit(), in.last + move));
            long vol = 1 + random.nextInt(20);
            in.oi = Math.max(1000, in.oi + random.nextInt(11) - 5);
            in.today.add(in.last, vol);
            in.today.oi = in.oi;
            // an exchange keeps minute bars only inside the sessions: a tick between sessions joins the last session minute
            Bar b = in.minutes.get(sessionBarMinute(in, minute));
            if (b == null) {
                b = new Bar(tradingDay, sessionBarMinute(in, minute), in.last);
                in.minutes.put(b.seq, b);
            }
            b.add(in.last, vol);
            b.oi = in.oi;
        }
        return rolled;
    }

    // ---- K-line rows ----
    Map<String, Object> klineRow(Instrument in, Bar b) {
        return Json.obj("symbol", b.day, "period", in.code, "sequence", b.seq,
                "open", in.price(b.open), "close", in.price(b.close), "high", in.price(b.high), "low", in.price(b.low),
                "average", in.price(b.average()), "volume", b.volume, "trade_count", b.trades, "open_interest", b.oi);
    }

    /** 505: day bars of the |offset| trading days up to the date. */
    synchronized List<Object> dayBars(Instrument in, String date, long offset) {
        List<Bar> all = new ArrayList<>(in.days);
        all.add(in.today);
        List<Object> rows = new ArrayList<>();
        for (Bar b : all) if (b.day.compareTo(date) <= 0) rows.add(klineRow(in, b));
        int keep = (int) Math.min(rows.size(), Math.max(1, Math.abs(offset)));
        return new ArrayList<>(rows.subList(rows.size() - keep, rows.size()));
    }

    /** 504: minute bars of the trading days d1..d2. */
    synchronized List<Object> minuteBars(Instrument in, String d1, String d2) {
        List<Object> rows = new ArrayList<>();
        for (Bar day : in.days) {
            if (day.day.compareTo(d1) >= 0 && day.day.compareTo(d2) <= 0) {
                for (Bar b : pastMinutes(in, day)) rows.add(klineRow(in, b));
            }
        }
        if (tradingDay.compareTo(d1) >= 0 && tradingDay.compareTo(d2) <= 0) {
            for (Bar b : in.minutes.values()) rows.add(klineRow(in, b));
        }
        return rows;
    }

    // ---- quotes ----
    synchronized Map<String, Object> quoteRow(Instrument in) {
        List<Object> bids = new ArrayList<>(), asks = new ArrayList<>();
        for (int k = 0; k < 5; k++) {
            bids.add(Json.arr(in.price(in.bid() - k), 5 + (k * 7 + in.last) % 40));
            asks.add(Json.arr(in.price(in.ask() + k), 5 + (k * 11 + in.last) % 40));
        }
        return Json.obj("code", in.code, "time", System.currentTimeMillis(), "last", in.price(in.last),
                "pre_settle", in.price(in.preSettle), "open", in.price(in.today.open), "high", in.price(in.today.high),
                "low", in.price(in.today.low), "up_limit", in.price(in.upLimit()), "low_limit", in.price(in.lowLimit()),
                "volume", in.today.volume, "open_interest", in.oi, "turnover", in.turnover(), "bids", bids, "asks", asks);
    }

    /** Binary tick, kind 513 (full snapshot), little-endian, prices × divideRate (protocol §2.9). */
    synchronized byte[] tick(Instrument in) {
        byte[] code = in.code.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(2 + 2 + code.length + 8 + 7 * 4 + 24 + 1 + 5 * 16).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 513).putShort((short) code.length).put(code);
        b.putLong(System.currentTimeMillis());
        b.putInt(in.scaled(in.last)).putInt(in.scaled(in.preSettle)).putInt(in.scaled(in.today.open))
                .putInt(in.scaled(in.today.high)).putInt(in.scaled(in.today.low))
                .putInt(in.scaled(in.upLimit())).putInt(in.scaled(in.lowLimit()));
        b.putLong(in.today.volume).putLong(in.oi).putLong(in.turnover());
        b.put((byte) 5);
        for (int k = 0; k < 5; k++) {
            b.putInt(in.scaled(in.bid() - k)).putInt((int) (5 + (k * 7 + in.last) % 40))
                    .putInt(in.scaled(in.ask() + k)).putInt((int) (5 + (k * 11 + in.last) % 40));
        }
        return b.array();
    }

    // ---- instrument tables for the login steps ----
    Map<String, Object> instrumentRow(Instrument in) {
        LocalDate exp = LocalDate.parse(in.expireDate);
        return Json.obj("code", in.code, "instrument_id", in.index, "exchange_id", in.exchange, "product_code", in.product,
                "product_class", 1, "delivery_month", exp.getMonthValue(), "delivery_year", exp.getYear(),
                "volume_multiple", in.multiplier, "price_tick", (int) Math.round(in.tick * in.divideRate),
                "divide_rate", in.divideRate, "dec_in_price", in.decimals, "currency", "CNY", "sc_name", in.name,
                "trading_day", tradingDay, "expire_date", in.expireDate, "status", "1",
                "margin_rate", in.marginRate, "commission", in.commission);
    }

    Map<String, Instrument> products() {
        Map<String, Instrument> m = new LinkedHashMap<>();
        for (Instrument in : instruments.values()) m.putIfAbsent(in.product, in);
        return m;
    }
}
