// Stand-in for the app's trading back end (accounts, orders, positions, capital and queries),
// which can't be had here. Every answer comes from the state kept below: users are created at
// their first trade login, orders fill from the price walk in Market, and the row layouts follow
// protocol.md §2.9 plus the decisions written in notes/layouts.md.
package standin;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Trading {

    static final class User {
        String name, password, remark, cell = "", nickname = "", gender = "M", profile = "0";
        int id, level = 1; // level: the trade-live level (1 low, 2 medium, 3 high)
        int status = 6;    // account status, 1 registered … 6 trading … 9 closed: every account here opens funded and trades
        long created = System.currentTimeMillis();
        double preBalance, deposit, withdraw, closeProfit, commission;
        final List<Order> orders = new ArrayList<>();
        final List<Lot> lots = new ArrayList<>();
        final List<Fill> fills = new ArrayList<>();
        final List<Map<String, Object>> deltas = new ArrayList<>();
        final Map<String, Map<String, Object>> positionStrategies = new LinkedHashMap<>();
        final Map<String, String> answers = new LinkedHashMap<>();   // security question id -> answer
        final List<Map<String, Object>> cards = new ArrayList<>();   // bound bank cards
        final Map<String, List<Object>> settled = new LinkedHashMap<>(); // trading day -> capital rows at its end
    }

    static final class Order {
        String id, requestId, code, msg = "", day;
        int dir, offset, posType, hedge, vol, traded, status, priceType, condOrderType, condType;
        double price;
        long insertTime;
        Map<String, Object> params;
        final List<Object[]> legs = new ArrayList<>(); // {lotLabel, lots}
    }

    static final class Lot {
        String label, code, day;
        int dir, hedge, vol, reserved;
        double openPrice, commission, margin;
        long openTime, peak;
        Map<String, Object> strategy;
    }

    static final class Fill {
        String tradeId, orderId, code, day;
        int dir, offset, vol, posType, hedge;
        double price, commission, closeProfit;
        long time;
    }

    final Market market;
    final Map<String, Object> records;
    final Map<String, User> users = new LinkedHashMap<>();
    private final List<Object[]> outbox = new ArrayList<>(); // {investorId, body}
    private int nextInvestor = 80001;
    private long nextOrder = 1, nextTrade = 1, nextDelta = 1;

    Trading(Market market) {
        this.market = market;
        this.records = Json.map(Json.parse(Market.resource("records.json")));
    }

    // ---------------------------------------------------------------- users
    synchronized User user(int id) {
        for (User u : users.values()) if (u.id == id) return u;
        return null;
    }

    synchronized User createUser(String name, String password) {
        User u = new User();
        u.name = name;
        u.password = password;
        u.id = nextInvestor++;
        u.remark = Long.toHexString(Double.doubleToLongBits(Math.random())).substring(0, 12);
        double initial = Json.dbl(records.get("initial_capital"), 1000000);
        u.deposit = initial;
        u.deltas.add(Json.obj("symbol", "CNY", "price", initial, "note", "开户入金", "quantity", 1,
                "time", u.created, "side", 1, "order_id", nextDelta++));
        users.put(name, u);
        return u;
    }

    /** 1001: [1001, id, [USER, password, mac, devDesc, deviceInfo, deviceId], [...]]. */
    synchronized List<Object> login(List<Object> c, String addr) {
        String name = Json.str(Json.at(c.get(2), 0)), pwd = Json.str(Json.at(c.get(2), 1));
        Object id = c.get(1);
        if (name == null || name.isEmpty()) return Json.arr(1001, id, Json.arr(10001, 1001, "用户名不能为空"));
        User u = users.get(name);
        if (u == null) u = createUser(name, pwd);
        else if (!u.password.equals(pwd)) return Json.arr(1001, id, Json.arr(10001, 1002, "用户名或密码错误"));
        return Json.arr(1001, id, Json.arr(10000, 1, u.id, u.remark,
                Json.arr(addr, addr, Json.arr(addr), addr, System.currentTimeMillis() / 1000)));
    }

    /** 5014: [5014, id, [USER, "MSC", devDesc, deviceInfo, deviceId], [...]]. */
    synchronized List<Object> loginMarket(List<Object> c, String addr) {
        User u = users.get(Json.str(Json.at(c.get(2), 0)));
        if (u == null) return Json.arr(5014, c.get(1), Json.arr(10001, 1003, "请先登录交易"));
        return Json.arr(5014, c.get(1), Json.arr(10000, Json.arr(Json.arr(addr), addr)));
    }

    // ---------------------------------------------------------------- capital
    double positionProfit(User u) {
        double p = 0;
        for (Lot l : u.lots) {
            Market.Instrument in = market.instruments.get(l.code);
            p += (in.price(in.last) - l.openPrice) * (l.dir == 1 ? 1 : -1) * l.vol * in.multiplier;
        }
        return p;
    }

    double frozen(User u) {
        double f = 0;
        for (Order o : u.orders) {
            if (o.status == 2 && o.offset == 1) {
                Market.Instrument in = market.instruments.get(o.code);
                double px = o.priceType == 6 || o.price <= 0 ? in.price(in.last) : o.price;
                f += px * in.multiplier * o.vol * in.marginRate + in.commission * o.vol;
            }
        }
        return f;
    }

    List<Object> capitalRows(User u) {
        double margin = 0;
        for (Lot l : u.lots) margin += l.margin;
        double balance = u.preBalance + u.deposit - u.withdraw + u.closeProfit - u.commission;
        double pp = positionProfit(u), frozen = frozen(u);
        List<Object> rows = new ArrayList<>();
        for (String ccy : new String[]{"BASE", "CNY"}) {
            rows.add(Json.obj("account_name", ccy, "balance", balance, "pre_balance", u.preBalance,
                    "close_profit", u.closeProfit, "position_profit", pp, "open_profit", pp, "deposit", u.deposit,
                    "withdraw", u.withdraw, "commission", u.commission, "margin", margin, "position_margin", margin,
                    "available", balance + pp - margin - frozen, "equity", balance + pp, "frozen", frozen));
        }
        return rows;
    }

    /** A withdrawal to a bank card: debited, listed among the capital changes and pushed. */
    synchronized void withdraw(User u, double amount) {
        u.withdraw += amount;
        u.deltas.add(Json.obj("symbol", "CNY", "price", -amount, "note", "出金", "quantity", 1,
                "time", System.currentTimeMillis(), "side", 2, "order_id", nextDelta++));
        pushCapital(u);
    }

    // ---------------------------------------------------------------- rows
    Map<String, Object> orderRow(User u, Order o, int type) {
        Market.Instrument in = market.instruments.get(o.code);
        List<Object> legs = new ArrayList<>();
        for (Object[] leg : o.legs) legs.add(Json.arr(leg[0], leg[1]));
        Map<String, Object> row = Json.obj("order_type", type, "initiator", u.id, "investor_id", u.id,
                "order_id", o.id, "request_id", o.requestId, "instrument_id", o.code, "direction", o.dir,
                "offset_flag", o.offset, "pos_type", o.posType, "hedge_flag", o.hedge, "status", o.status,
                "cond_order_type", o.condOrderType, "status_msg", o.msg, "cond_type", 0, // 7/8 mark strategy rows only
                "order_price_type", o.priceType, "price", o.price, "vol_total_original", o.vol,
                "volume_traded", o.traded, "volume", o.traded, "margin", 0, "commission", 0, "close_profit", 0,
                "base_rate", 1, "legs", legs, "insert_time", o.insertTime, "trading_day", o.day,
                "currency", "CNY", "multiple", in == null ? 1 : in.multiplier);
        for (String k : new String[]{"scheduled_time", "cond_order_stop", "cond_order_price", "stop_type",
                "up_level", "down_level", "up_price", "down_price", "entry_order_ref"}) {
            if (o.params.containsKey(k)) row.put(k, o.params.get(k));
        }
        if (in != null && row.containsKey("cond_order_price")) { // answered unscaled, as price is
            row.put("cond_order_price", Json.dbl(row.get("cond_order_price"), 0) / in.divideRate);
        }
        return row;
    }

    Map<String, Object> lotRow(Lot l, String tradingDay) {
        Market.Instrument in = market.instruments.get(l.code);
        return Json.obj("label", l.label, "instrument", l.code, "direction", l.dir,
                "pos_type", l.day.equals(tradingDay) ? 2 : 1, "hedge_flag", l.hedge, "volume", l.vol,
                "open_price", l.openPrice, "margin", l.margin, "commission", l.commission,
                "open_time", l.openTime, "trading_day", l.day, "currency", "CNY", "last_price", in.price(in.last),
                "position_profit", (in.price(in.last) - l.openPrice) * (l.dir == 1 ? 1 : -1) * l.vol * in.multiplier);
    }

    Map<String, Object> fillRow(Fill f) {
        return Json.obj("instrument", f.code, "currency", "CNY", "direction", f.dir, "offset_flag", f.offset,
                "volume", f.vol, "price", f.price, "commission", f.commission, "close_profit", f.closeProfit,
                "time", f.time, "trade_id", f.tradeId, "order_ref", f.orderId, "trading_day", f.day,
                "pos_type", f.posType, "hedge_flag", f.hedge);
    }

    /** A 2013 row of a filled entry order that carries a strategy, as BaseTradeGear.initTradeStrategy reads it back. */
    private Map<String, Object> strategyRow(User u, String orderId, Lot l, int condType, int vol, Map<String, Object> strategy) {
        Map<String, Object> row = resultRow(u, orderId, "", l.code, l.dir, 1, condType, 0);
        row.putAll(Json.obj("pos_type", l.day.equals(market.tradingDay) ? 2 : 1, "hedge_flag", l.hedge, "status", 5,
                "price", l.openPrice, "vol_total_original", vol, "volume_traded", vol, "volume", vol, "insert_time", l.openTime));
        row.putAll(strategy);
        return row;
    }

    static String positionKey(String code, int dir, int posType, int hedge) {
        return code + "|" + dir + "|" + posType + "|" + hedge;
    }

    private void push(User u, Object body) {
        outbox.add(new Object[]{u.id, body});
    }

    private void pushOrder(User u, Order o) {
        push(u, Json.arr(3003, o.requestId, Json.arr(10000, Json.arr(orderRow(u, o, 3003)))));
    }

    private void pushCapital(User u) {
        push(u, Json.arr(10002, Json.arr(2202, u.id, capitalRows(u))));
    }

    /** A counter deposit: credits the user and pushes the deposit notice (2011, amount in hundredths) and the capital. */
    synchronized void deposit(User u, double amount) {
        long no = nextDelta++;
        u.deposit += amount;
        u.deltas.add(Json.obj("symbol", "CNY", "price", amount, "note", "柜台入金", "quantity", 1,
                "time", System.currentTimeMillis(), "side", 1, "order_id", no));
        push(u, Json.arr(10002, Json.arr(2011, no, u.id, "CNY", Math.round(amount * 100))));
        pushCapital(u);
    }

    /** Pushes waiting for the trade sockets, as {investorId, body}. */
    synchronized List<Object[]> drain() {
        List<Object[]> l = new ArrayList<>(outbox);
        outbox.clear();
        return l;
    }

    // ---------------------------------------------------------------- requests
    static List<Object> ok(Object code, Object id, Object... data) {
        List<Object> status = Json.arr(10000);
        for (Object d : data) status.add(d);
        return Json.arr(code, id, status);
    }

    static List<Object> fail(Object code, Object id, String msg) {
        return Json.arr(code, id, Json.arr(10001, msg));
    }

    /**
     * A trade/query request [code, id, credentials, params]. Returns the reply frames' bodies in order
     * (one for single replies, chunks + end for streams).
     */
    synchronized List<List<Object>> handle(List<Object> c) {
        long code = Json.num(c.get(0), 0);
        Object id = c.size() > 1 ? c.get(1) : null;
        User u = user((int) Json.num(Json.at(c.size() > 2 ? c.get(2) : null, 0), -1));
        List<List<Object>> out = new ArrayList<>();
        if (u == null) {
            out.add(fail(code, id, "未登录或会话已失效"));
            return out;
        }
        Object p = c.size() > 3 ? c.get(3) : null;
        String today = market.tradingDay;
        switch ((int) code) {
            case 2029: {
                List<Object> rows = new ArrayList<>();
                for (Market.Instrument in : market.products().values()) {
                    for (int dir = 0; dir < 2; dir++) {
                        // pairs of a fixed margin per lot and a rate of the contract value: high/open initial,
                        // close/low initial maintenance, amount/volume overnight, upper_band/average overnight maintenance
                        rows.add(Json.obj("product_code", in.product, "direction", dir, "open", twelve(in.marginRate),
                                "high", twelve(0), "low", twelve(in.marginRate), "close", twelve(0),
                                "amount", twelve(0), "volume", twelve(in.marginRate), "upper_band", twelve(0),
                                "average", twelve(in.marginRate)));
                    }
                }
                out.add(ok(code, id, rows));
                break;
            }
            case 2020: {
                List<Object> rows = new ArrayList<>();
                for (Market.Instrument in : market.products().values()) {
                    // the fee per lot goes in prices (the app's fixed part), the rate of the contract value in volumes
                    rows.add(Json.obj("product_code", in.product, "volumes",
                            Json.arr(0, 0, 0), "prices", Json.arr(in.commission, in.commission, in.commission)));
                }
                out.add(ok(code, id, rows));
                break;
            }
            case 7032: {
                List<Object> rows = new ArrayList<>();
                for (Market.Instrument in : market.products().values()) {
                    List<Object> segs = new ArrayList<>();
                    for (int[] s : in.sessions) segs.add(Json.arr(s[0], s[1]));
                    rows.add(Json.obj("product_code", in.product, "segments", segs));
                }
                out.add(ok(code, id, rows));
                break;
            }
            case 7311: {
                Map<String, Object> m = new LinkedHashMap<>();
                for (Market.Instrument in : market.instruments.values()) m.put(in.code, in.expireDate);
                out.add(ok(code, id, m));
                break;
            }
            case 2042:
                out.add(ok(code, id, Json.obj("contract_name", u.name, "market_id", u.status, "min_qty", 1,
                        "max_qty", 100, "remark", "")));
                break;
            case 2032:
                out.add(ok(code, id, Json.list(records.get("tags"))));
                break;
            case 2201:
                out.add(ok(code, id, Json.obj("rates", Json.obj("CNY", 1, "BASE", 1))));
                break;
            case 2005:
            case 65001:
            case 65002:
                out.add(ok(code, id));
                break;
            case 2012: {
                User t = user((int) Json.num(Json.at(p, 0), u.id));
                out.add(t == null ? fail(code, id, "无此投资者") : ok(code, id, capitalRows(t)));
                break;
            }
            case 2195: {
                User t = user((int) Json.num(Json.at(p, 0), u.id));
                if (t == null) {
                    out.add(fail(code, id, "无此投资者"));
                    break;
                }
                List<Object> rows = new ArrayList<>();
                for (Lot l : t.lots) rows.add(lotRow(l, today));
                if (!rows.isEmpty()) out.add(Json.arr(code, id, Json.arr(10003, rows)));
                out.add(Json.arr(code, id, Json.arr(10004)));
                break;
            }
            case 2013: {
                Map<String, Object> q = Json.map(Json.at(p, 0));
                User t = user((int) Json.num(q.get("uid"), u.id));
                if (t == null) {
                    out.add(fail(code, id, "无此投资者"));
                    break;
                }
                List<Object> rows = new ArrayList<>();
                if (q.containsKey("created_at")) {
                    long s = Json.num(Json.at(q.get("created_at"), 0), 0) * 1000;
                    long e = Json.num(Json.at(q.get("created_at"), 1), Long.MAX_VALUE / 1000) * 1000 + 86399999;
                    for (Order o : t.orders) if (o.insertTime >= s && o.insertTime <= e) rows.add(orderRow(t, o, 3003));
                    if (!rows.isEmpty()) out.add(Json.arr(code, id, Json.arr(10003, rows)));
                    out.add(Json.arr(code, id, Json.arr(10004)));
                } else {
                    for (Order o : t.orders) if (o.status == 2 || o.status == 4) rows.add(orderRow(t, o, 3003));
                    for (Lot l : t.lots) { // each strategy rides on an entry order, filled: a lot's under its label (cond_type 8)
                        if (l.strategy != null) rows.add(strategyRow(t, l.label, l, 8, l.vol, l.strategy));
                    }
                    for (Map.Entry<String, Map<String, Object>> e : t.positionStrategies.entrySet()) { // a position's (7)
                        Lot first = null;
                        int vol = 0;
                        for (Lot l : t.lots) {
                            if (!positionKey(l.code, l.dir, l.day.equals(today) ? 2 : 1, l.hedge).equals(e.getKey())) continue;
                            if (first == null) first = l;
                            vol += l.vol;
                        }
                        if (first != null) rows.add(strategyRow(t, e.getKey(), first, 7, vol, e.getValue()));
                    }
                    out.add(ok(code, id, rows));
                }
                break;
            }
            case 2041: {
                Map<String, Object> q = Json.map(Json.at(p, 0));
                User t = user((int) Json.num(q.get("uid"), u.id));
                if (t == null) {
                    out.add(fail(code, id, "无此投资者"));
                    break;
                }
                String d1 = today, d2 = today;
                if (q.containsKey("trading_day")) {
                    d1 = day(Json.num(Json.at(q.get("trading_day"), 0), 0));
                    d2 = day(Json.num(Json.at(q.get("trading_day"), 1), 0));
                }
                List<Object> rows = new ArrayList<>();
                for (Fill f : t.fills) if (f.day.compareTo(d1) >= 0 && f.day.compareTo(d2) <= 0) rows.add(fillRow(f));
                if (!rows.isEmpty()) out.add(Json.arr(code, id, Json.arr(10003, rows)));
                out.add(Json.arr(code, id, Json.arr(10004)));
                break;
            }
            case 2104: {
                User t = user((int) Json.num(Json.at(p, 0), u.id));
                if (t == null) {
                    out.add(fail(code, id, "无此投资者"));
                    break;
                }
                out.add(ok(code, id, deltas(t, Json.str(Json.at(p, 1)), Json.str(Json.at(p, 2)))));
                break;
            }
            case 9506: {
                Map<String, Object> q = Json.map(p);
                String d1 = Json.str(Json.at(q.get("trading_day"), 0)), d2 = Json.str(Json.at(q.get("trading_day"), 1));
                String first = day(u.created / 1000);
                LocalDate d = LocalDate.parse(d1 == null || d1.compareTo(first) < 0 ? first : d1);
                LocalDate end = LocalDate.parse(d2 == null || d2.compareTo(today) > 0 ? today : d2);
                for (; !d.isAfter(end); d = d.plusDays(1)) {
                    if (d.getDayOfWeek().getValue() >= 6) continue;
                    out.add(Json.arr(code, id, Json.arr(10003, settlementDay(u, d.toString(), today))));
                }
                out.add(Json.arr(code, id, Json.arr(10004)));
                break;
            }
            case 66003: {
                List<Object> rows = new ArrayList<>();
                for (User t : users.values()) {
                    if (t != u) rows.add(Json.obj("investor_id", t.id, "username", t.name, "name", t.nickname.isEmpty() ? t.name : t.nickname, "level", t.level));
                }
                out.add(ok(code, id, rows));
                break;
            }
            case 2048: {
                String old = Json.str(Json.at(p, 1)), nw = Json.str(Json.at(p, 2));
                if (!u.password.equals(old)) out.add(fail(code, id, "原密码错误"));
                else if (nw == null || nw.isEmpty()) out.add(fail(code, id, "新密码不能为空"));
                else {
                    u.password = nw;
                    out.add(ok(code, id));
                }
                break;
            }
            case 4006: {
                User t = user((int) Json.num(Json.at(p, 0), u.id));
                String inst = Json.str(Json.at(p, 1));
                int dir = (int) Json.num(Json.at(p, 2), 0), hedge = (int) Json.num(Json.at(p, 3), 1);
                int posType = (int) Json.num(Json.at(p, 4), 0);
                String label = Json.str(Json.at(p, 5));
                Market.Instrument in = market.instruments.get(inst);
                Long peak = null;
                if (t != null && in != null) {
                    for (Lot l : t.lots) {
                        boolean match = label != null ? l.label.equals(label)
                                : l.code.equals(inst) && l.dir == dir && l.hedge == hedge
                                && (l.day.equals(today) ? 2 : 1) == (posType == 2 ? 2 : 1);
                        if (match) peak = peak == null ? l.peak : dir == 1 ? Math.max(peak, l.peak) : Math.min(peak, l.peak);
                    }
                }
                out.add(peak == null ? fail(code, id, "无对应持仓") : ok(code, id, Json.arr(in.scaled(peak))));
                break;
            }
            case 2001:
                out.add(placeOrder(u, id, Json.map(p)));
                break;
            case 2044: {
                String ref = Json.str(Json.at(p, 2));
                Order o = null;
                for (Order x : u.orders) if (ref != null && (ref.equals(x.requestId) || ref.equals(x.id))) o = x;
                if (o == null || o.status != 2) {
                    out.add(fail(code, id, "委托不存在或已完成"));
                } else {
                    out.add(ok(code, id));
                    cancel(u, o);
                }
                break;
            }
            case 3001:
                out.add(ok(code, id));
                bulk(u, (int) Json.num(Json.at(p, 0), 0), Json.list(Json.at(p, 1)));
                break;
            case 2203:
                out.add(ok(code, id));
                strategy(u, Json.map(p));
                break;
            default:
                out.add(fail(code, id, "不支持的请求 " + code));
        }
        return out;
    }

    private static List<Object> twelve(double v) {
        List<Object> l = new ArrayList<>();
        for (int k = 0; k < 12; k++) l.add(v);
        return l;
    }

    static String day(long unixSec) {
        return Instant.ofEpochSecond(unixSec).atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    private List<Object> deltas(User u, String d1, String d2) {
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> m : u.deltas) {
            String d = day(Json.num(m.get("time"), 0) / 1000);
            if ((d1 == null || d.compareTo(d1) >= 0) && (d2 == null || d.compareTo(d2) <= 0)) rows.add(m);
        }
        return rows;
    }

    private Map<String, Object> settlementDay(User u, String day, String today) {
        List<Object> trades = new ArrayList<>(), positions = new ArrayList<>();
        for (Fill f : u.fills) if (f.day.equals(day)) trades.add(fillRow(f));
        for (Lot l : u.lots) if (l.day.compareTo(day) <= 0) positions.add(lotRow(l, today));
        List<Object> caps = u.settled.getOrDefault(day, capitalRows(u));
        Map<String, Object> summary = new LinkedHashMap<>(Json.map(caps.get(0)));
        summary.put("time", System.currentTimeMillis());
        summary.put("trading_day", day);
        return Json.obj("trading_day", day, "summary", summary, "currencies", caps.subList(1, caps.size()),
                "capital_changes", deltas(u, day, day), "trades", trades, "positions", positions,
                "credit_changes", new ArrayList<>());
    }

    // ---------------------------------------------------------------- orders
    private List<Object> placeOrder(User u, Object id, Map<String, Object> p) {
        Market.Instrument in = market.instruments.get(Json.str(p.get("instrument_id")));
        if (in == null) return fail(2001, id, "合约不存在");
        String reqId = Json.str(p.get("request_id"));
        if (reqId == null) reqId = Json.str(id);
        for (Order x : u.orders) if (reqId.equals(x.requestId)) return fail(2001, id, "重复的报单编号");
        Order o = new Order();
        o.params = p;
        o.requestId = reqId;
        o.code = in.code;
        o.vol = (int) Json.num(p.get("vol_total_original"), 0);
        o.dir = (int) Json.num(p.get("direction"), 0);
        o.offset = (int) Json.num(p.get("offset_flag"), 1);
        o.posType = (int) Json.num(p.get("pos_type"), 1);
        if (o.offset == 1) o.posType = 2; // a new lot is today's
        o.hedge = (int) Json.num(p.get("hedge_flag"), 1);
        o.priceType = (int) Json.num(p.get("order_type"), 0);
        o.condOrderType = (int) Json.num(p.get("cond_order_type"), 0);
        o.condType = (int) Json.num(p.get("cond_type"), 0);
        o.price = Json.num(p.get("price"), 0) / (double) in.divideRate;
        o.insertTime = System.currentTimeMillis();
        o.day = market.tradingDay;
        if (o.vol <= 0 || o.vol > 100) return fail(2001, id, "委托数量无效");
        if (o.dir != 0 && o.dir != 1) return fail(2001, id, "买卖方向无效");
        if (o.offset != 1 && o.offset != 2) return fail(2001, id, "开平标志无效");
        if (o.priceType != 6 && o.price > 0) {
            long t = in.ticks(o.price);
            if (Math.abs(t * in.tick - o.price) > in.tick / 1000) return fail(2001, id, "价格不是最小变动价位的整数倍");
            if (t > in.upLimit() || t < in.lowLimit()) return fail(2001, id, "价格超出涨跌停板");
        } else if (o.priceType != 6) {
            return fail(2001, id, "委托价格无效");
        }
        if (o.offset == 1) {
            double px = o.priceType == 6 ? in.price(in.last) : o.price;
            double need = px * in.multiplier * o.vol * in.marginRate + in.commission * o.vol;
            List<Object> caps = capitalRows(u);
            if (Json.dbl(Json.map(caps.get(0)).get("available"), 0) < need) return fail(2001, id, "可用资金不足");
        } else if (!reserve(u, o)) {
            return fail(2001, id, "可平仓位不足");
        }
        o.id = String.valueOf(nextOrder++);
        o.status = 2;
        u.orders.add(o);
        pushOrder(u, o);
        match(u, o);
        return ok(2001, id, o.id);
    }

    /**
     * Reserves the lots a close order will close, today's or yesterday's first as pos_type asks. A
     * close carries the direction of the position it closes (the app's panels send it so).
     */
    private boolean reserve(User u, Order o) {
        String today = market.tradingDay;
        int free = 0;
        for (Lot l : u.lots) if (l.code.equals(o.code) && l.dir == o.dir && l.hedge == o.hedge) free += l.vol - l.reserved;
        if (free < o.vol) return false;
        int left = o.vol;
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (Lot l : u.lots) {
                if (!l.code.equals(o.code) || l.dir != o.dir || l.hedge != o.hedge || left == 0) continue;
                boolean isToday = l.day.equals(today);
                if ((pass == 0) != (isToday == (o.posType == 2))) continue;
                int n = Math.min(left, l.vol - l.reserved);
                if (n <= 0) continue;
                l.reserved += n;
                left -= n;
                o.legs.add(new Object[]{l.label, n});
            }
        }
        return true;
    }

    private void release(User u, Order o) {
        for (Object[] leg : o.legs) {
            for (Lot l : u.lots) if (l.label.equals(leg[0])) l.reserved -= (Integer) leg[1];
        }
    }

    private void cancel(User u, Order o) {
        o.status = 6;
        o.msg = "已撤单";
        release(u, o);
        pushOrder(u, o);
        pushCapital(u);
    }

    /** Fills a working order when the walk allows: market orders at once, limits when crossed. */
    private void match(User u, Order o) {
        if (o.status != 2) return;
        Market.Instrument in = market.instruments.get(o.code);
        if (o.condOrderType != 0) {
            boolean trigger;
            if (o.condOrderType == 1) {
                LocalDateTime now = LocalDateTime.now();
                trigger = now.toLocalTime().toSecondOfDay() >= Json.num(o.params.get("scheduled_time"), 0);
            } else {
                long px = in.ticks(Json.num(o.params.get("cond_order_price"), 0) / (double) in.divideRate);
                trigger = "U".equals(o.params.get("cond_order_stop")) ? in.last >= px : in.last <= px;
            }
            if (!trigger) return;
            o.condOrderType = 0;
            pushOrder(u, o);
        }
        int side = o.offset == 2 ? 1 - o.dir : o.dir; // the side traded: a close sells a long
        long px = side == 1 ? in.ask() : in.bid();
        if (o.priceType != 6 && o.price > 0) {
            long limit = in.ticks(o.price);
            if (side == 1 ? in.last > limit : in.last < limit) return; // a buy limit fills at or below it, a sell at or above
            px = side == 1 ? Math.min(limit, px) : Math.max(limit, px); // at its price or the better quote
        }
        fill(u, o, in, px);
    }

    private void fill(User u, Order o, Market.Instrument in, long ticks) {
        double price = in.price(ticks);
        Fill f = new Fill();
        f.tradeId = String.valueOf(nextTrade++);
        f.orderId = o.id;
        f.code = o.code;
        f.dir = o.offset == 2 ? 1 - o.dir : o.dir; // the side traded: a close sells a long
        f.offset = o.offset;
        f.vol = o.vol;
        f.posType = o.posType;
        f.hedge = o.hedge;
        f.price = price;
        f.time = System.currentTimeMillis();
        f.day = market.tradingDay;
        f.commission = in.commission * o.vol;
        double margin = price * in.multiplier * o.vol * in.marginRate;
        Map<String, Object> entryStrategy = null;
        if (o.offset == 1) {
            Lot l = new Lot();
            l.label = o.id;
            l.code = o.code;
            l.day = f.day;
            l.dir = o.dir;
            l.hedge = o.hedge;
            l.vol = o.vol;
            l.openPrice = price;
            l.commission = f.commission;
            l.margin = margin;
            l.openTime = f.time;
            l.peak = ticks;
            Map<String, Object> s = new LinkedHashMap<>();
            for (String k : new String[]{"stop_type", "up_level", "down_level", "up_price", "down_price"}) {
                if (o.params.containsKey(k)) s.put(k, o.params.get(k));
            }
            if (!s.isEmpty()) { // an entry order's strategy becomes its lot's (cond_type 8, as the app sends it) or its position's once the order fills
                s.putAll(o.condType == 8 ? Json.obj("cond_type", 8, "id", o.id)
                        : Json.obj("cond_type", 7, "instrument_id", o.code, "direction", o.dir, "pos_type", 2, "hedge_flag", o.hedge));
                entryStrategy = s;
            }
            u.lots.add(l);
        } else {
            for (Object[] leg : o.legs) {
                int n = (Integer) leg[1];
                for (Iterator<Lot> it = u.lots.iterator(); it.hasNext(); ) {
                    Lot l = it.next();
                    if (!l.label.equals(leg[0])) continue;
                    f.closeProfit += (price - l.openPrice) * (l.dir == 1 ? 1 : -1) * n * in.multiplier;
                    l.margin -= l.margin * n / l.vol;
                    l.commission -= l.commission * n / l.vol;
                    l.vol -= n;
                    l.reserved -= n;
                    if (l.vol <= 0) it.remove();
                }
            }
            margin = 0;
        }
        u.closeProfit += f.closeProfit;
        u.commission += f.commission;
        u.fills.add(f);
        o.traded = o.vol;
        o.price = price; // a filled order's rows carry its average price
        o.status = 5;
        o.msg = "全部成交";
        Map<String, Object> row = orderRow(u, o, 3000);
        row.put("direction", f.dir); // a trade tells the side traded, as its rows do
        row.put("price", price);
        row.put("volume", f.vol);
        row.put("margin", margin);
        row.put("commission", f.commission);
        row.put("close_profit", f.closeProfit);
        row.put("trade_id", f.tradeId);
        row.put("insert_time", f.time);
        push(u, Json.arr(3000, o.requestId, Json.arr(10000, Json.arr(row)))); // the trade first: the app books it on the working order
        pushOrder(u, o);
        pushCapital(u);
        if (entryStrategy != null) strategy(u, entryStrategy);
    }

    /** One walk step: peaks, conditional triggers and limit fills for every user. */
    synchronized void onStep(boolean dayRolled) {
        for (User u : users.values()) {
            for (Lot l : u.lots) {
                Market.Instrument in = market.instruments.get(l.code);
                l.peak = l.dir == 1 ? Math.max(l.peak, in.last) : Math.min(l.peak, in.last);
            }
            runStrategies(u);
            for (Order o : new ArrayList<>(u.orders)) match(u, o);
            if (dayRolled) { // settle the finished day: its capital is kept, the next day starts from its balance
                List<Object> caps = capitalRows(u);
                List<Market.Bar> days = market.instruments.values().iterator().next().days;
                u.settled.put(days.get(days.size() - 1).day, caps);
                u.preBalance = Json.dbl(Json.map(caps.get(0)).get("balance"), 0);
                u.deposit = u.withdraw = u.closeProfit = u.commission = 0;
                List<Object> codes = new ArrayList<>(market.instruments.keySet());
                push(u, Json.arr(10002, Json.arr(7036, Json.arr(codes, System.currentTimeMillis() / 1000))));
            }
        }
    }

    /**
     * Runs the strategies of the lots: once the walk crosses a level, the lot (a lot strategy) or the
     * whole position (a position strategy) is closed at market, and its order returns are pushed.
     * Levels are × divideRate: stop_type 1 offsets from the open price, 2 prices, 3 fractions of the
     * open price (up_level stop-profit, down_level stop-loss); 4 a trailing stop-profit up_level
     * [start, retreat, started] that starts (4009) once the gain reaches start and closes when the
     * price falls back by retreat from its best, with down_level as in 1; 5 a trailing stop-loss
     * down_level behind the best price.
     */
    private void runStrategies(User u) {
        String today = market.tradingDay;
        for (Lot l : new ArrayList<>(u.lots)) {
            if (!u.lots.contains(l) || l.vol - l.reserved <= 0) continue;
            int posType = l.day.equals(today) ? 2 : 1;
            String key = positionKey(l.code, l.dir, posType, l.hedge);
            Map<String, Object> s = l.strategy != null ? l.strategy : u.positionStrategies.get(key);
            if (s == null) continue;
            Market.Instrument in = market.instruments.get(l.code);
            int sign = l.dir == 1 ? 1 : -1;
            double last = in.price(in.last), gain = (last - l.openPrice) * sign, retreat = (in.price(l.peak) - last) * sign;
            Object up = s.get("up_level"), down = s.get("down_level");
            boolean hasUp = up instanceof Number, hasDown = down instanceof Number;
            double upLevel = Json.dbl(up, 0) / in.divideRate, downLevel = Json.dbl(down, 0) / in.divideRate;
            boolean hit;
            switch ((int) Json.num(s.get("stop_type"), 0)) {
                case 1:
                    hit = hasUp && gain >= upLevel || hasDown && -gain >= downLevel;
                    break;
                case 2:
                    hit = hasUp && (last - upLevel) * sign >= 0 || hasDown && (downLevel - last) * sign >= 0;
                    break;
                case 3:
                    hit = hasUp && gain >= Json.dbl(up, 0) * l.openPrice || hasDown && -gain >= Json.dbl(down, 0) * l.openPrice;
                    break;
                case 4: {
                    List<Object> trail = Json.list(up);
                    boolean started = Json.num(Json.at(trail, 2), 0) == 1;
                    if (!trail.isEmpty() && !started
                            && (in.price(l.peak) - l.openPrice) * sign >= Json.dbl(Json.at(trail, 0), 0) / in.divideRate) {
                        started = true;
                        s.put("up_level", Json.arr(Json.at(trail, 0), Json.at(trail, 1), 1));
                        push(u, Json.arr(10002, Json.arr(4009, l.strategy != null ? Json.arr(u.id, l.code, l.dir, l.hedge, posType, l.label)
                                : Json.arr(u.id, l.code, l.dir, l.hedge, posType))));
                    }
                    hit = started && retreat >= Json.dbl(Json.at(trail, 1), 0) / in.divideRate || hasDown && -gain >= downLevel;
                    break;
                }
                case 5:
                    hit = hasDown && retreat >= downLevel;
                    break;
                default:
                    hit = false;
            }
            if (!hit) continue;
            int vol = 0;
            if (l.strategy != null) { // this lot first, so that its own lots are the ones closed
                u.lots.remove(l);
                u.lots.add(0, l);
                vol = l.vol - l.reserved;
            } else {
                for (Lot x : u.lots) if (positionKey(x.code, x.dir, x.day.equals(today) ? 2 : 1, x.hedge).equals(key)) vol += x.vol - x.reserved;
                u.positionStrategies.remove(key);
            }
            placeOrder(u, null, Json.obj("instrument_id", l.code, "direction", l.dir, "offset_flag", 2,
                    "vol_total_original", vol, "hedge_flag", l.hedge, "pos_type", posType, "order_type", 6, "price", 0,
                    "cond_order_type", 0, "request_id", "stop-" + nextOrder));
        }
    }

    /** 3001: mode 4 close all positions, 5 cancel all orders, 7 reverse one position. */
    private void bulk(User u, int mode, List<Object> a) {
        String reqId = Json.str(Json.at(a, 6));
        String inst = Json.str(Json.at(a, 1));
        String msg = "";
        boolean done = true;
        if (mode == 5) {
            for (Order o : new ArrayList<>(u.orders)) if (o.status == 2) cancel(u, o);
        } else if (mode == 4 || mode == 7) {
            if (mode == 4) { // working close orders are withdrawn first, so every lot can be closed
                for (Order o : new ArrayList<>(u.orders)) if (o.status == 2 && o.offset == 2) cancel(u, o);
            }
            Map<String, int[]> groups = new LinkedHashMap<>(); // code|dir|hedge -> free volume
            Object dirArg = Json.at(a, 2), posArg = Json.at(a, 7);
            for (Lot l : u.lots) {
                if (mode == 7) {
                    if (!l.code.equals(inst) || l.dir != Json.num(dirArg, -1)) continue;
                    if (posArg != null && (l.day.equals(market.tradingDay) ? 2 : 1) != (Json.num(posArg, 1) == 2 ? 2 : 1)) continue;
                }
                int[] g = groups.computeIfAbsent(l.code + "|" + l.dir + "|" + l.hedge, k -> new int[2]);
                g[0] += l.vol - l.reserved;
                if (!l.day.equals(market.tradingDay)) g[1] = 1; // holds yesterday's lots
            }
            groups.values().removeIf(v -> v[0] <= 0);
            if (groups.isEmpty()) {
                done = false;
                msg = "无可平持仓";
            }
            for (Map.Entry<String, int[]> g : groups.entrySet()) {
                String[] k = g.getKey().split("\\|");
                int dir = Integer.parseInt(k[1]);
                Map<String, Object> p = Json.obj("instrument_id", k[0], "direction", dir, "offset_flag", 2,
                        "vol_total_original", g.getValue()[0], "hedge_flag", Integer.parseInt(k[2]),
                        "pos_type", g.getValue()[1] == 1 ? 1 : 2,
                        "order_type", 6, "price", 0, "cond_order_type", 0, "request_id", "bulk-" + nextOrder);
                placeOrder(u, null, p);
                if (mode == 7) {
                    Map<String, Object> q = new LinkedHashMap<>(p);
                    q.put("offset_flag", 1);
                    q.put("direction", 1 - dir);
                    q.put("pos_type", 2);
                    q.put("request_id", "bulk-" + nextOrder);
                    List<Object> r = placeOrder(u, null, q);
                    if (Json.num(Json.at(r.get(2), 0), 0) != 10000) {
                        done = false;
                        msg = Json.str(Json.at(r.get(2), 1));
                    }
                }
            }
        } else {
            done = false;
            msg = "不支持的操作";
        }
        Map<String, Object> row = resultRow(u, "", reqId, inst, (int) Json.num(Json.at(a, 2), 0), mode, 0, 0);
        row.put("status", done ? 9 : 7);
        row.put("status_msg", msg);
        push(u, Json.arr(3003, reqId, Json.arr(10000, Json.arr(row))));
    }

    /** An order row for a push that reports an action's outcome rather than one order. */
    private static Map<String, Object> resultRow(User u, String orderId, String requestId, String inst, int dir,
                                                 int offset, int condType, int condOrderType) {
        return Json.obj("order_type", 3003, "initiator", u.id, "investor_id", u.id, "order_id", orderId == null ? "" : orderId,
                "request_id", requestId == null ? "" : requestId, "instrument_id", inst == null ? "" : inst,
                "direction", dir, "offset_flag", offset, "pos_type", 2, "hedge_flag", 1, "status", 2, "status_msg", "",
                "cond_order_type", condOrderType, "cond_type", condType, "order_price_type", 0, "price", 0,
                "vol_total_original", 0, "volume_traded", 0, "volume", 0, "margin", 0, "commission", 0,
                "close_profit", 0, "base_rate", 1, "legs", new ArrayList<>(), "insert_time", System.currentTimeMillis());
    }

    /** 2203: conditional-order edit, or a position (cond_type 7) / lot (cond_type 8) strategy. */
    private void strategy(User u, Map<String, Object> p) {
        String today = market.tradingDay;
        boolean delete = true;
        for (String k : new String[]{"up_level", "down_level"}) {
            if (p.containsKey(k) && !Boolean.FALSE.equals(p.get(k))) delete = false;
        }
        if (!p.containsKey("up_level") && !p.containsKey("down_level")) delete = false;
        long cond = Json.num(p.get("cond_type"), 0);
        if (cond == 0) { // conditional order update
            String oid = Json.str(p.get("id"));
            for (Order o : u.orders) {
                if (o.id.equals(oid) && o.status == 2 && o.condOrderType != 0) {
                    for (String k : new String[]{"cond_order_type", "scheduled_time", "cond_order_stop", "cond_order_price"}) {
                        if (p.containsKey(k)) o.params.put(k, p.get(k));
                    }
                    if (p.containsKey("cond_order_price")) { // an edit sends the trigger as the app shows it, unscaled
                        o.params.put("cond_order_price", Math.round(Json.dbl(p.get("cond_order_price"), 0) * market.instruments.get(o.code).divideRate));
                    }
                    o.condOrderType = (int) Json.num(p.get("cond_order_type"), o.condOrderType);
                    pushOrder(u, o);
                    return;
                }
            }
            Map<String, Object> row = resultRow(u, oid, "", "", 0, 1, 0, (int) Math.max(1, Json.num(p.get("cond_order_type"), 1)));
            row.put("status", 14);
            row.put("status_msg", "条件单不存在或已触发");
            push(u, Json.arr(3003, "", Json.arr(10000, Json.arr(row))));
            return;
        }
        Map<String, Object> s = new LinkedHashMap<>();
        for (String k : new String[]{"stop_type", "up_level", "down_level", "up_price", "down_price"}) {
            if (p.containsKey(k) && !Boolean.FALSE.equals(p.get(k))) s.put(k, p.get(k));
        }
        Map<String, Object> row;
        List<Object> started;
        if (cond == 7) {
            String inst = Json.str(p.get("instrument_id"));
            int dir = (int) Json.num(p.get("direction"), 0), posType = (int) Json.num(p.get("pos_type"), 1) == 2 ? 2 : 1;
            int hedge = (int) Json.num(p.get("hedge_flag"), 1);
            boolean held = false;
            for (Lot l : u.lots) held |= l.code.equals(inst) && l.dir == dir && l.hedge == hedge && (l.day.equals(today) ? 2 : 1) == posType;
            row = resultRow(u, "", "", inst, dir, 1, 7, 0);
            row.put("pos_type", Json.num(p.get("pos_type"), 1));
            row.put("hedge_flag", hedge);
            if (!held) {
                row.put("status", delete ? 10 : 14);
                row.put("status_msg", "无对应持仓");
            } else {
                String key = positionKey(inst, dir, posType, hedge);
                Map<String, Object> old = u.positionStrategies.getOrDefault(key, new LinkedHashMap<>());
                merge(old, p, s);
                if (old.isEmpty()) u.positionStrategies.remove(key);
                else u.positionStrategies.put(key, old);
                row.put("status", 2);
                row.put("status_msg", "");
                row.putAll(old);
            }
            started = Json.arr(u.id, inst, dir, hedge, Json.num(p.get("pos_type"), 1));
        } else {
            String label = Json.str(p.get("id"));
            Lot lot = null;
            for (Lot l : u.lots) if (l.label.equals(label)) lot = l;
            row = resultRow(u, label, "", lot == null ? "" : lot.code, lot == null ? 0 : lot.dir, 1, 8, 0);
            if (lot == null) {
                row.put("status", delete ? 10 : 14);
                row.put("status_msg", "无对应持仓");
                started = null;
            } else {
                Map<String, Object> old = lot.strategy == null ? new LinkedHashMap<>() : lot.strategy;
                merge(old, p, s);
                lot.strategy = old.isEmpty() ? null : old;
                row.putAll(Json.obj("instrument_id", lot.code, "direction", lot.dir, "hedge_flag", lot.hedge,
                        "pos_type", lot.day.equals(today) ? 2 : 1, "status", 2, "status_msg", ""));
                row.putAll(old);
                started = Json.arr(u.id, lot.code, lot.dir, lot.hedge, lot.day.equals(today) ? 2 : 1, lot.label);
            }
        }
        push(u, Json.arr(3003, "", Json.arr(10000, Json.arr(row))));
        // a trailing stop-loss (5) starts at once; a trailing stop-profit (4) once the walk reaches its start
        if (started != null && Json.num(row.get("status"), 0) == 2 && !delete && Json.num(row.get("stop_type"), 0) == 5) {
            push(u, Json.arr(10002, Json.arr(4009, started)));
        }
    }

    private static void merge(Map<String, Object> old, Map<String, Object> p, Map<String, Object> s) {
        for (String k : new String[]{"up_level", "down_level"}) if (Boolean.FALSE.equals(p.get(k))) old.remove(k);
        old.putAll(s);
        if (!old.containsKey("up_level") && !old.containsKey("down_level")) old.clear();
    }
}
