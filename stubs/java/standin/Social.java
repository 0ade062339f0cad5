// Stand-in for the app's social HTTP API (accounts, registration, security questions, notices,
// bank cards, trade-master views), its update check, its match/ranking API and the pages it opens
// in WebViews, which can't be had here. Answers come from the users kept by Trading and from
// standin/records.json. The payment gateways are a billing service: they answer unpaid and no
// money ever arrives.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Answers the app's HTTP calls by path in handle(), which holds the trading lock for the whole
 * request, so each read and change of users, tokens, codes, cards and withdrawals below happens
 * under that one lock. Every social API answer is a JSON array that starts with the request code
 * and a result code (10000 for success, 10001 for failure), followed by a message or data.
 */
final class Social {

    /** An HTTP answer. */
    static final class Reply {
        /**
         * The HTTP status sent; the replies built here use 200, 400 or 404.
         */
        final int status;
        /**
         * type is sent as the Content-Type; body is the whole response text, which for the APK
         * download holds one char per byte.
         */
        final String type, body;

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /**
     * The content types of the JSON and HTML replies; the plain-text replies name theirs inline.
     */
    static final String JSON = "application/json; charset=UTF-8";
    static final String HTML = "text/html; charset=UTF-8";

    /**
     * Shared with the trading side and also the object handle() locks on.
     */
    private final Trading trading;
    /**
     * base is this server's loopback URL, used for the social, update and payment addresses it
     * hands out; address fills the trade and market slots of the config.
     */
    private final String base, address;
    private final long configVersion;  // the server config's version; the refresh applies a newer one than the app holds
    private List<Object> version;      // [code, name, features]: the latest version the update check offers
    private String apk;                // its APK, one char per byte; null when there is none
    private final Map<String, String> tokens = new LinkedHashMap<>();   // token -> username
    private final Map<String, String> smsCodes = new LinkedHashMap<>(); // cell -> code
    /**
     * Request number -> card awaiting confirmation by request 4005; each card carries an extra
     * "owner" entry until then.
     */
    private final Map<String, Map<String, Object>> pendingCards = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> withdrawals = new LinkedHashMap<>(); // username -> withdrawal awaiting its code
    /**
     * One map of parameters per feedback post, in the order received.
     */
    final List<Map<String, String>> feedback = new ArrayList<>();
    /**
     * The raw request bodies of crash reports, kept as sent.
     */
    final List<String> crashReports = new ArrayList<>();
    final Map<String, List<String>> inbox = new LinkedHashMap<>();     // cell -> text messages
    /**
     * Source of login tokens, six-digit codes and reset passwords.
     */
    private final Random random = new Random();
    /**
     * One counter shared by agreement, request and payment numbers, so the numbers never repeat
     * across kinds: the first card added gets AG1 and its request RQ2, and a later payment order
     * gets PAY3.
     */
    private long nextNo = 1;

    /**
     * Reads update.json once. A config version it lacks falls back to 1, and an APK it names but
     * that can't be found stops construction rather than the later download.
     */
    Social(Trading trading, int httpPort, String address) {
        this.trading = trading;
        this.base = "http://127.0.0.1:" + httpPort;
        this.address = address;
        Map<String, Object> update = Json.map(Json.parse(Market.resource("update.json")));
        this.configVersion = Json.num(update.get("config_version"), 1);
        this.version = Json.list(update.get("version"));
        this.apk = apkFile(Json.str(update.get("apk")));
    }

    /** The APK file the update data names under standin/, one char per byte; null when it names none. */
    private static String apkFile(String name) {
        // No APK named means the download path answers 404.
        if (name == null || name.isEmpty()) return null;
        try (InputStream is = Social.class.getResourceAsStream("/standin/" + name)) {
            if (is == null) throw new IllegalStateException("missing class-path resource standin/" + name);
            // ISO-8859-1 maps each byte 0–255 to the char with the same code, so the string holds
            // the file's bytes one to one.
            return new String(is.readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Splits on '&' and then on the first '=' of each pair, URL-decoding both halves as UTF-8 into
     * the given map, which is returned. A later duplicate key overwrites an earlier one. Example:
     * "a=1&b&c=x%20y" gives a→"1", b→"", c→"x y".
     */
    static Map<String, String> params(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return into;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                // A pair that fails to decode, such as one with a broken %-escape, is kept raw
                // instead of being dropped.
                into.put(k, v);
            }
        }
        return into;
    }

    /** One URL per kind, as the app's res/ values and code build them (notes/urls.md). */
    Reply handle(String method, String path, String rawQuery, String body, String contentType) {
        Map<String, String> p = params(rawQuery, new LinkedHashMap<>());
        // The form body is read after the query, so a body field overrides a query field with the
        // same name.
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) params(body, p);
        synchronized (trading) {
            switch (path) {
                case "/social/api.action":
                    return json(social(p));
                case "/social/feedback.action":                  // multipart: device/user fields + a log file
                    // A multipart body isn't parsed by params, so the stored map holds only the
                    // query's fields.
                    feedback.add(p);
                    return json(Json.arr(0, 10000, "反馈已收到，谢谢！"));
                case "/social/crash_report.action":              // the app ignores the reply
                    crashReports.add(body);
                    return json(Json.arr(0, 10000, "ok"));
                case "/match/ranks/search":
                case "/match/contest_invest_structures/analyze":
                case "/match/contest_ranks/search":
                    // The rows from match() are wrapped as {"data": [...]}; an unknown investor
                    // gives an empty list.
                    return json(Json.obj("data", match(path, p)));
                case "/update/version.json":                     // the latest version: the app's own one offers no update
                    return json(version);
                case "/update/app.apk":
                    // The APK string goes out as the body unchanged; with none set this answers
                    // 404.
                    return apk == null ? new Reply(404, HTML, page("未找到", path)) : new Reply(200, "application/vnd.android.package-archive", apk);
                case "/update/publish":                          // a newer release: code, name and features in the query, the APK as the body
                    // version_code becomes a number and features are split on '|', so "a|b" gives
                    // ["a", "b"]. A missing features gives [""], because splitting an empty string
                    // yields one empty element. The new version and body replace the old ones for
                    // later update checks and downloads.
                    version = Json.arr(Json.num(p.get("version_code"), 0), p.get("version_name"),
                            new ArrayList<Object>(List.of(p.getOrDefault("features", "").split("\\|"))));
                    apk = body;
                    return new Reply(200, HTML, page("已发布", p.get("version_name")));
                case "/config":                                  // the server-config refresh: this server's addresses
                    return new Reply(200, "text/plain; charset=UTF-8", config());
                case "/websocial/social_center.win":
                    return new Reply(200, HTML, socialCenter());
                case "/system":                                  // the caller's address, as plain text
                    // The same loopback address whoever calls.
                    return new Reply(200, "text/plain; charset=UTF-8", "127.0.0.1");
                case "/social/register_agreement.html":
                    return new Reply(200, HTML, page("注册协议", "本协议适用于模拟交易账户的注册与使用。模拟交易的资金、行情与成交均为模拟，不构成任何投资建议。"));
                case "/social/risk_agreement.html":
                    return new Reply(200, HTML, page("风险揭示书", "期货交易采用保证金制度，价格波动可能造成超过保证金的损失。请在充分了解风险后参与交易。"));
                case "/about/introduction.html":
                    return new Reply(200, HTML, page("应用介绍", "期货模拟交易客户端：行情、K线、下单、持仓、资金与查询。"));
                case "/social/instrument_detail.action":
                    return new Reply(200, HTML, detail(p));
                case "/social/barcode_pay_desc.action":
                case "/pay/gateway":
                case "/pay/result":
                case "/pay/notify":
                    // Every payment path answers the same page saying the payment didn't complete
                    // and no funds arrived.
                    return new Reply(200, HTML, page("支付未完成", "模拟环境的支付通道未开通，本次支付未完成，资金未到账。"));
                case "/sms":                                     // the simulated text-message inbox
                    return new Reply(200, HTML, page("短信（模拟）",
                            String.join(" | ", inbox.getOrDefault(p.getOrDefault("cell", ""), new ArrayList<>()))));
                case "/deposit": {                               // a counter deposit: credits the user, whose app hears notice 2011 and the capital (2202)
                    Trading.User u = byName(p.get("user"));
                    double amount = Json.dbl(p.get("amount"), 0);
                    // A missing user is reported before a bad amount, and an amount of 0 or less
                    // is refused with status 400.
                    if (u == null || amount <= 0) return new Reply(400, HTML, page("入金失败", u == null ? "无此用户" : "入金金额无效"));
                    trading.deposit(u, amount);
                    return new Reply(200, HTML, page("入金（模拟）", u.name + " 入金 " + amount + " 元"));
                }
                default:
                    return new Reply(404, HTML, page("未找到", path));
            }
        }
    }

    /** The instrument detail page: the product's contracts from the data file plus the margins the app passes. */
    private String detail(Map<String, String> p) {
        // Lists each instrument whose product equals product_code, then appends any of the five
        // margin and commission parameters passed as key=value. With no matching instrument but
        // init_margin=0.1 passed, the page shows just " init_margin=0.1"; only when both parts are
        // empty does it show the no-product text.
        StringBuilder sb = new StringBuilder();
        for (Market.Instrument in : trading.market.instruments.values()) {
            if (!in.product.equals(p.get("product_code"))) continue;
            sb.append(in.name).append("（").append(in.code).append("，").append(in.exchange).append("）：合约乘数 ")
                    .append(in.multiplier).append("，最小变动价位 ").append(in.price(1)).append("，保证金率 ")
                    .append(in.marginRate).append("，手续费 ").append(in.commission).append(" 元/手，到期日 ")
                    .append(in.expireDate).append("。");
        }
        for (String k : new String[]{"init_margin", "init_mtns_margin", "overnight_margin", "overnight_mtns_margin", "exchange_commission"}) {
            if (p.containsKey(k)) sb.append(" ").append(k).append("=").append(p.get(k));
        }
        return page("品种信息", sb.length() == 0 ? "无此品种" : sb.toString());
    }

    /** The server config the app's refresh reads, {"version", "JGJ": [trade, market, social, update]}, as Rc4Cipher text. */
    private String config() {
        // Trade and market both get address, social gets base, and update gets base plus
        // "/update".
        String text = Json.write(Json.obj("version", configVersion, "JGJ", Json.arr(address, address, base, base + "/update")));
        // The JSON's UTF-8 bytes go through StandInServer.rc4 and then Base64, so a reader must
        // Base64-decode before the RC4 step.
        return Base64.getEncoder().encodeToString(StandInServer.rc4(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The social center: the investors ranked by equity, and a way back through the app's WebSocial.quit(). */
    private String socialCenter() {
        List<Trading.User> ranked = new ArrayList<>(trading.users.values());
        // The sort key is the negated equity of each user's first capital row, which gives a
        // descending order: equity 500 comes before 200. List.sort is stable, so users with equal
        // equity keep the users map's order.
        ranked.sort(Comparator.comparingDouble(t -> -Json.dbl(Json.map(trading.capitalRows(t).get(0)).get("equity"), 0)));
        StringBuilder sb = new StringBuilder();
        for (Trading.User t : ranked) {
            // Entries are separated by "；"; a user with no nickname is shown by name, and equity
            // is shown to two decimals.
            sb.append(sb.length() == 0 ? "" : "；").append(t.nickname.isEmpty() ? t.name : t.nickname).append(" 权益 ")
                    .append(String.format("%.2f", Json.dbl(Json.map(trading.capitalRows(t).get(0)).get("equity"), 0)));
        }
        // page() writes exactly one "</body>" and escapes '<' in the title and text, so the
        // replace inserts the back link once, just before the end of the body.
        return page("交易社区", sb.length() == 0 ? "暂无投资者" : sb.toString())
                .replace("</body>", "<p><a href=\"javascript:WebSocial.quit()\">返回</a></p></body>");
    }

    private static Reply json(Object o) {
        return new Reply(200, JSON, Json.write(o));
    }

    /**
     * The title is escaped and used both as the document title and as the heading.
     */
    static String page(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h3>"
                + esc(title) + "</h3><p>" + esc(text) + "</p></body></html>";
    }

    private static String esc(String s) {
        // '&' is replaced first so the '&' of the later entities isn't escaped again. page() uses
        // this only for element text.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private Trading.User byName(String name) {
        // The name is trimmed and upper-cased before lookup, so " abc" finds the user stored under
        // "ABC".
        return name == null ? null : trading.users.get(name.trim().toUpperCase());
    }

    private Trading.User byCell(String cell) {
        // A linear scan that returns the first user with that cell; a null cell matches no one.
        for (Trading.User u : trading.users.values()) if (cell != null && cell.equals(u.cell)) return u;
        return null;
    }

    private Trading.User byId(String id) {
        // A numeric id is tried first and then the same text as a name, so "7" finds user 7 and
        // "TRADER1" falls through to the name lookup.
        Trading.User u = trading.user((int) Json.num(id, -1));
        return u != null ? u : byName(id);
    }

    private Trading.User byToken(Map<String, String> p) {
        // A missing or unknown token falls back to investor_id, so requests that carry only an
        // investor id still resolve.
        Trading.User u = byName(tokens.get(p.get("token")));
        return u != null ? u : byId(p.get("investor_id"));
    }

    /** Text messages can't be sent here: they land in a simulated inbox, shown at GET /sms?cell=… */
    private void text(String cell, String message) {
        // A null cell is filed under "".
        inbox.computeIfAbsent(cell == null ? "" : cell, k -> new ArrayList<>()).add(message);
    }

    private String sms(String cell) {
        // Six zero-padded digits, so 4217 becomes "004217". It replaces any earlier code for that
        // cell, goes to the inbox and is returned, so callers can also show it in their reply.
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(cell, code);
        text(cell, "验证码：" + code);
        return code;
    }

    private boolean checkSms(String cell, String code) {
        // The given code is trimmed. A null code, or a cell with no code on file, never matches.
        return code != null && code.trim().equals(smsCodes.get(cell));
    }

    /**
     * Reads up to three pairs q1id/q1answer..q3id/q3answer, with q1..q3 as a fallback answer name,
     * and skips any pair missing its id or answer. With store set it records answers over old
     * ones; otherwise it returns null at the first answer that differs. The empty list it returns
     * otherwise only signals a pass, so a check with no pairs passes. Example: stored {4: "cat"}
     * with q1id=4 and q1answer=cat passes.
     */
    private List<Object> questions(Map<String, String> p, Trading.User u, boolean store) {
        for (int i = 1; i <= 3; i++) {
            String qid = p.containsKey("q" + i + "id") ? p.get("q" + i + "id") : null;
            String ans = p.containsKey("q" + i + "answer") ? p.get("q" + i + "answer") : p.get("q" + i);
            if (qid == null || ans == null) continue;
            if (store) u.answers.put(qid, ans);
            else if (!ans.equals(u.answers.get(qid))) return null;
        }
        return new ArrayList<>();
    }

    private List<Object> social(Map<String, String> p) {
        // A missing requestCode reads as 0 and lands in the default branch.
        int rc = (int) Json.num(p.get("requestCode"), 0);
        Trading.User u;
        switch (rc) {
            case 1002:
                u = byName(p.get("username"));
                // The name matches case-insensitively through byName; the password must match
                // exactly.
                if (u == null || !u.password.equals(p.get("password"))) return Json.arr(rc, 10001, "用户名或密码错误");
                // The mask clears the sign bit, so the hex token never starts with '-'. Each login
                // adds a token, so one user can hold several at once.
                String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                tokens.put(token, u.name);
                // After the token come the privileges record, a profile object whose "secured" is
                // Y once any security answer is stored, and the refund settings.
                return Json.arr(rc, 10000, token, Json.map(trading.records.get("privileges")),
                        Json.obj("face_verification", "N", "face_verification_interval", 0, "face_id", "",
                                "password_changed", "Y", "secured", u.answers.isEmpty() ? "N" : "Y",
                                "gender", u.gender, "profile", u.profile, "question_id", ""),
                        Json.obj("minRefundCommission", 0, "refundRate", 0));
            case 1003:
                // Logging out with an unknown token still succeeds.
                tokens.remove(p.get("token"));
                return Json.arr(rc, 10000, "已退出");
            case 1005:
                return Json.arr(rc, 10000, "已记录");
            case 1008: {
                u = byToken(p);
                if (u == null) return Json.arr(rc, 10001, "请重新登录");
                Object rules = Json.map(trading.records.get("trade_rules")).get(u.name);
                // Rules are looked up by the user's name; a user without rules gets them disabled
                // with an empty detail list.
                return Json.arr(rc, 10000, rules != null ? rules : Json.obj("enabled", "0", "trade_rule_details", new ArrayList<>()));
            }
            case 3001: {
                String cell = p.get("cell");
                if (cell == null || cell.isEmpty()) return Json.arr(rc, 10001, "手机号不能为空");
                return Json.arr(rc, 10000, "验证码已发送（模拟短信：" + sms(cell) + "）");
            }
            case 3002: {
                String cell = p.get("cell");
                // The code is checked before the duplicate check. The new account's name is the
                // cell upper-cased, and its password is six random digits.
                if (!checkSms(cell, p.get("code"))) return Json.arr(rc, 10001, "验证码错误");
                if (byCell(cell) != null || byName(cell) != null) return Json.arr(rc, 10001, "该手机号已注册");
                String pwd = String.format("%06d", random.nextInt(1000000));
                u = trading.createUser(cell.toUpperCase(), pwd);
                u.cell = cell;
                u.nickname = p.getOrDefault("nickname", "");
                u.gender = p.getOrDefault("gender", "M");
                u.profile = p.getOrDefault("profile", "0");
                // The code is dropped so it can't register a second account.
                smsCodes.remove(cell);
                text(cell, "注册成功，用户名：" + u.name + "，初始密码：" + pwd);
                return Json.arr(rc, 10000, "注册成功，用户名：" + u.name + "，初始密码：" + pwd, u.name, pwd); // the app's Endpoint: name, password
            }
            case 3004: {
                List<Object> codes = new ArrayList<>();
                for (Market.Instrument in : trading.market.products().values()) codes.add(in.code);
                return Json.arr(rc, 10000, codes);
            }
            case 3005:
                return Json.arr(rc, 10000, Json.list(trading.records.get("questions")));
            case 3006:
                u = byName(p.get("username"));
                if (u == null) return Json.arr(rc, 10001, "用户不存在");
                // Answers are stored without checking, then a code goes to the user's phone if one
                // is on file. The reply's cell is empty when none is.
                questions(p, u, true);
                if (!u.cell.isEmpty()) sms(u.cell);              // the app then asks for the code texted to that phone (3011)
                return Json.arr(rc, 10000, Json.obj("cell", u.cell));
            case 3007: {
                // The user is found by username when given, else by cell, else by the cell used as
                // a name. The code is texted to the cell parameter, and the reply lists the user's
                // question ids converted to numbers.
                u = p.containsKey("username") ? byName(p.get("username")) : byCell(p.get("cell"));
                if (u == null) u = byName(p.get("cell"));
                if (u == null) return Json.arr(rc, 10001, "该手机号未注册");
                sms(p.get("cell"));
                List<Object> ids = new ArrayList<>();
                for (String q : u.answers.keySet()) ids.add(Json.num(q, 0));
                return Json.arr(rc, 10000, ids);
            }
            case 3008: {
                String cell = p.get("cell");
                u = byCell(cell);
                if (u == null) u = byName(cell);
                if (u == null) return Json.arr(rc, 10001, "该手机号未注册");
                if (!checkSms(cell, p.get("code"))) return Json.arr(rc, 10001, "验证码错误");
                // The order is user, then texted code, then (only when secured=1) the stored
                // answers; any failure stops before the password changes.
                if ("1".equals(p.get("secured")) && questions(p, u, false) == null) return Json.arr(rc, 10001, "密保答案错误");
                u.password = String.format("%06d", random.nextInt(1000000));
                smsCodes.remove(cell);
                // The new six-digit password is only texted and isn't in the reply; the used code
                // was dropped just above.
                text(cell, "您的新密码：" + u.password);
                return Json.arr(rc, 10000, "密码已重置，新密码已发送到注册手机");
            }
            case 3009: {
                long start = Json.num(p.get("start"), 0);
                List<Object> ids = new ArrayList<>();
                for (Object o : Json.list(trading.records.get("information"))) {
                    // Returns the ids of notices dated at or after start, so a missing start
                    // returns all of them.
                    if (Json.num(Json.map(o).get("datetime"), 0) >= start) ids.add(Json.map(o).get("id"));
                }
                return Json.arr(rc, 10000, ids);
            }
            case 3010: {
                // Ids are compared as strings; an empty id_list becomes [""], which matches only a
                // notice with an empty id.
                List<String> want = List.of(p.getOrDefault("id_list", "").split(","));
                List<Object> rows = new ArrayList<>();
                for (Object o : Json.list(trading.records.get("information"))) {
                    if (want.contains(Json.str(Json.map(o).get("id")))) rows.add(o);
                }
                return Json.arr(rc, 10000, rows);
            }
            case 3011:
            case 3014: {
                String cell = p.get("cell");
                if (cell == null) {
                    u = byToken(p);
                    // Without a cell this uses the token user's phone, or the name when no phone
                    // is set, which is the key request 3013 files its code under.
                    cell = u == null ? null : u.cell.isEmpty() ? u.name : u.cell; // a user made at login goes by its name
                }
                return checkSms(cell, p.get("code")) ? Json.arr(rc, 10000, "验证通过") : Json.arr(rc, 10001, "验证码错误");
            }
            case 3015: {
                String cell = p.get("cell");
                if (cell == null || cell.isEmpty()) {
                    u = byToken(p);
                    // With no cell and no resolvable user, the code is filed under "".
                    cell = u == null ? "" : u.cell;
                }
                return Json.arr(rc, 10000, "验证码已发送（模拟短信：" + sms(cell) + "）");
            }
            case 3016:
                u = byToken(p);
                if (u == null) return Json.arr(rc, 10001, "未登录");
                // The code must be one texted to the new cell (request 3015); only then is the
                // phone replaced.
                if (!checkSms(p.get("cell"), p.get("code"))) return Json.arr(rc, 10001, "验证码错误");
                u.cell = p.get("cell");
                return Json.arr(rc, 10000, "手机号已修改");
            case 3012:
                u = byToken(p);
                if (u == null) return Json.arr(rc, 10001, "无此投资者");
                // Only the fields present in the request change.
                if (p.containsKey("nickname")) u.nickname = p.get("nickname");
                if (p.containsKey("gender")) u.gender = p.get("gender");
                if (p.containsKey("profile")) u.profile = p.get("profile");
                return Json.arr(rc, 10000, "修改成功");
            case 3013:
                u = byToken(p);
                if (u == null) return Json.arr(rc, 10001, "未登录");
                if (!p.containsKey("q1id")) {                    // no answers: text a code to the old phone (checked by 3014)
                    sms(u.cell.isEmpty() ? u.name : u.cell);
                    return Json.arr(rc, 10000, "验证码已发送");
                }
                questions(p, u, true);
                return Json.arr(rc, 10000, "密保问题已设置");
            case 4001: {
                List<Object> rows = new ArrayList<>();
                for (Object o : Json.list(trading.records.get("gateways"))) {
                    // Each gateway is copied before editing so the records stay unchanged; all its
                    // URLs point at this server's payment pages, which always report an unfinished
                    // payment.
                    Map<String, Object> g = new LinkedHashMap<>(Json.map(o));
                    g.put("targetAddr", base + "/pay/gateway");
                    g.put("resultOkUrl", base + "/pay/result");
                    g.put("resultFailUrl", base + "/pay/result");
                    g.put("notifyUrl", base + "/pay/notify");
                    g.put("privateKey", "");
                    g.put("merchantId", "SIMU");
                    rows.add(g);
                }
                return Json.arr(rc, 10000, rows);
            }
            case 4012:
                return Json.arr(rc, 10000, Json.list(trading.records.get("banks")));
            case 4013:
                u = byToken(p);
                return u == null ? Json.arr(rc, 10001, "无此投资者") : Json.arr(rc, 10000, u.cards);
            case 4004:
            case 4014: {
                u = byToken(p);
                if (u == null) return Json.arr(rc, 10001, "无此投资者");
                Map<String, Object> card = Json.obj("bankCode", p.get("bank_code"), "bankName", p.get("bank_name"),
                        "bankCardType", p.get("bank_card_type"), "agreementNo", "AG" + nextNo++,
                        "bankNo", p.get("bank_card_no"), "idCard", p.get("id_no"), "realName", p.get("real_name"),
                        "mobileNo", p.get("mobile_no"), "province", "", "city", "");
                if (rc == 4014) {                                // the card edit: the card of that agreement number
                    for (Map<String, Object> c : u.cards) {
                        if (!String.valueOf(c.get("agreementNo")).equals(p.get("agreement_no"))) continue;
                        card.put("agreementNo", c.get("agreementNo"));
                        // putAll overwrites the stored card in place, so any field absent from the
                        // request becomes null and province and city become "".
                        c.putAll(card);
                        return Json.arr(rc, 10000, "ok");        // the edit path counts only "ok" as saved
                    }
                    return Json.arr(rc, 10001, "银行卡不存在");
                }
                String no = "RQ" + nextNo++;
                u.cards.add(card); // the add-card dialog takes step 1 as the whole binding and lists the cards next
                // The owner entry goes into the same map the user's card list holds, so a 4013
                // listing shows it until 4005 removes it.
                card.put("owner", u.name);
                pendingCards.put(no, card);
                return Json.arr(rc, 10000, Json.obj("requestNo", no));
            }
            case 4005: {
                // The request is removed first, so confirming it a second time fails. The contains
                // check keeps the card from being listed twice, since 4004 already added it.
                Map<String, Object> card = pendingCards.remove(p.get("request_no"));
                u = card == null ? null : byName(Json.str(card.remove("owner")));
                if (u == null) return Json.arr(rc, 10001, "绑卡申请不存在");
                if (!u.cards.contains(card)) u.cards.add(card);
                return Json.arr(rc, 10000, Json.obj("agreementNo", card.get("agreementNo")));
            }
            case 4006:
                u = byToken(p);
                if (u == null) return Json.arr(rc, 10001, "无此投资者");
                u.cards.removeIf(c -> String.valueOf(c.get("agreementNo")).equals(p.get("agreement_no")));
                return Json.arr(rc, 10000, "ok"); // the card pages count only "ok" as unbound
            case 4015:
                // The payment order gets a number but is always reported unpaid.
                return Json.arr(rc, 10000, "order_no=PAY" + nextNo++, "status=unpaid");
            case 4016: {                                         // withdrawal step 1: text a code to the card's phone
                u = byToken(p);
                if (u == null) return Json.arr(rc, 10001, "无此投资者");
                Map<String, Object> card = null, gateway = null;
                // If several cards share the agreement number, the last one wins; the gateway is
                // matched by its code.
                for (Map<String, Object> c : u.cards) if (String.valueOf(c.get("agreementNo")).equals(p.get("agreement_no"))) card = c;
                for (Object o : Json.list(trading.records.get("gateways"))) if (Json.map(o).get("code").equals(p.get("gateway"))) gateway = Json.map(o);
                if (card == null || gateway == null) return Json.arr(rc, 10001, "银行卡或出金通道不存在");
                double amount = Json.dbl(p.get("amount"), 0), max = Json.dbl(gateway.get("refundMaxValue"), 0);
                // A maximum of 0 or less means no upper limit. Example: with min 100 and max 0, 50
                // is refused and any amount of 100 or more passes this check.
                if (amount < Json.dbl(gateway.get("refundMinValue"), 0) || (max > 0 && amount > max)) return Json.arr(rc, 10001, "出金金额超出通道限额");
                // The check uses "available" from the user's first capital row.
                if (amount > Json.dbl(Json.map(trading.capitalRows(u).get(0)).get("available"), 0)) return Json.arr(rc, 10001, "可用资金不足");
                sms(Json.str(card.get("mobileNo")));
                // Only one withdrawal per user waits for its code; a new request 4016 replaces the
                // earlier one.
                withdrawals.put(u.name, Json.obj("cell", card.get("mobileNo"), "amount", amount, "bankNo", card.get("bankNo")));
                return Json.arr(rc, 10000, "ok");                // the app reads "ok" as the code being texted
            }
            case 4009: {                                         // withdrawal step 2: the texted code debits the capital
                u = byToken(p);
                Map<String, Object> w = u == null ? null : withdrawals.get(u.name);
                // The trailing "0" or "1" tells the app what to do; per the comment below, "1"
                // makes it clear the entered code.
                if (w == null) return Json.arr(rc, 10001, "没有待确认的出金", "0");
                if (!checkSms(Json.str(w.get("cell")), p.get("code"))) return Json.arr(rc, 10001, "验证码错误", "1"); // "1…": the app clears the code
                // The pending withdrawal and its code are both removed before the debit, so one
                // code can't debit twice.
                withdrawals.remove(u.name);
                smsCodes.remove(Json.str(w.get("cell")));
                trading.withdraw(u, Json.dbl(w.get("amount"), 0));
                String bankNo = Json.str(w.get("bankNo"));
                // Shows the last four digits of the bank number, or the whole number when it is
                // shorter: "621234567890" gives "7890", "12" gives "12".
                return Json.arr(rc, 10000, "出金成功，" + w.get("amount") + "元已转至尾号" + bankNo.substring(Math.max(0, bankNo.length() - 4)) + "的银行卡");
            }
            case 2001:
                return Json.arr(rc, 10000, Json.list(trading.records.get("groups")));
            case 2002: {
                List<Object> rows = new ArrayList<>();
                for (Trading.User t : trading.users.values()) {
                    // Each user's row takes available funds, margin, position profit and equity
                    // from its first capital row.
                    Map<String, Object> c = Json.map(trading.capitalRows(t).get(0));
                    rows.add(Json.obj("id", t.id, "username", t.name, "cName", t.nickname.isEmpty() ? t.name : t.nickname,
                            "initCapital", trading.records.get("initial_capital"), "expendableCapital", c.get("available"), "margin", c.get("margin"),
                            "positionProfit", c.get("position_profit"), "currency", "CNY", "commission", t.commission,
                            "equity", c.get("equity"), "closeProfit", t.closeProfit));
                }
                return Json.arr(rc, 10000, rows);
            }
            case 2008: {
                Map<String, Object[]> sum = new LinkedHashMap<>();
                for (Trading.User t : trading.users.values()) {
                    for (Trading.Lot l : t.lots) {
                        // Lots of all users are summed per code and direction, so two users
                        // holding 3 and 2 lots long of one code give totalVolume 5. The 0L and 0.0
                        // seeds fix the Long and Double types the casts below rely on.
                        Object[] s = sum.computeIfAbsent(l.code + "|" + l.dir, k -> new Object[]{l.code, l.dir, 0L, 0.0});
                        s[2] = (Long) s[2] + l.vol;
                        s[3] = (Double) s[3] + Json.dbl(trading.lotRow(l, trading.market.tradingDay).get("position_profit"), 0);
                    }
                }
                List<Object> rows = new ArrayList<>();
                for (Object[] s : sum.values()) rows.add(Json.obj("instrument", s[0], "direction", s[1], "totalVolume", s[2], "totalProfit", s[3]));
                return Json.arr(rc, 10000, rows);
            }
            case 2006:
                u = byId(p.get("investorId"));
                if (u == null) return Json.arr(rc, 10001, "无此投资者");
                return Json.arr(rc, 10000, Json.arr(Json.obj("id", u.id, "username", u.name, "idCard", "",
                        "cName", u.nickname.isEmpty() ? u.name : u.nickname, "ext", 0, "orderInitiator", u.id,
                        "gender", u.gender, "address", "", "province", "", "city", "", "qq", "", "mobile", u.cell,
                        "phone", "", "email", "", "desc", "")));
            case 2004: {
                u = byId(p.get("investorId"));
                if (u == null) return Json.arr(rc, 10001, "无此投资者");
                List<Object> rows = new ArrayList<>();
                for (Trading.Lot l : u.lots) {
                    Map<String, Object> r = trading.lotRow(l, trading.market.tradingDay);
                    double pp = Json.dbl(r.get("position_profit"), 0);
                    // Available is volume minus reserved. The profit ratio is profit×100/margin
                    // with a % sign, so profit 150 on margin 3000 gives "5.00%", and a zero margin
                    // gives "0.00%".
                    rows.add(Json.obj("instrument", l.code, "direction", l.dir, "volume", l.vol, "available", l.vol - l.reserved,
                            "posType", r.get("pos_type"), "vorh", l.hedge, "cost", l.openPrice, "lastPrice", r.get("last_price"),
                            "commission", l.commission, "margin", l.margin, "requiredMargin", l.margin, "profit", pp,
                            "profitRatio", String.format("%.2f%%", l.margin == 0 ? 0 : pp * 100 / l.margin)));
                }
                return Json.arr(rc, 10000, rows);
            }
            case 2005: {
                u = byId(p.get("investorId"));
                if (u == null) return Json.arr(rc, 10001, "无此投资者");
                List<Object> rows = new ArrayList<>();
                for (Trading.Order o : u.orders) {
                    rows.add(Json.obj("action", o.offset, "instrument", o.code, "direction", o.dir, "vorh", o.hedge,
                            "offerPrice", o.price, "volume", o.vol, "posType", o.posType, "tradedVolume", o.traded,
                            "frozenCapital", 0, "commission", 0, "status", o.status,
                            "createTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(o.insertTime))));
                }
                return Json.arr(rc, 10000, rows);
            }
            case 2003: {
                u = byId(p.get("investorId"));
                if (u == null) return Json.arr(rc, 10001, "无此投资者");
                // Unlike the other investor queries, this reads the second capital row the trading
                // side returns.
                Map<String, Object> c = Json.map(trading.capitalRows(u).get(1));
                return Json.arr(rc, 10000, "资金", Json.arr(Json.obj("currency", "CNY", "initCapital", trading.records.get("initial_capital"),
                        "expendableCapital", c.get("available"), "frozenCapital", trading.frozen(u), "closeProfit", u.closeProfit,
                        "margin", c.get("margin"), "commission", u.commission, "positionProfit", c.get("position_profit"),
                        "mtnsMargin", c.get("margin"), "settledProfit", u.closeProfit)));
            }
            case 2007: {
                u = byId(p.get("investorId"));
                if (u == null) return Json.arr(rc, 10001, "无此投资者");
                List<Object> rows = new ArrayList<>();
                for (Trading.Fill f : u.fills) {
                    rows.add(Json.obj("currency", "CNY", "instrumentId", f.code, "tradePrice", f.price, "direction", f.dir,
                            "action", f.offset, "commission", f.commission, "tradeVolume", f.vol,
                            "closeProfit", Math.round(f.closeProfit * 100), "tradeTime", f.time, "posType", f.posType, "vorh", f.hedge));
                }
                return Json.arr(rc, 10000, rows);
            }
            default:
                return Json.arr(rc, 10001, "不支持的请求 " + rc);
        }
    }

    /** Match/ranking API, computed from the investor's fills. */
    private List<Object> match(String path, Map<String, String> p) {
        // The investor comes from out_ids; an unknown one gives no rows.
        Trading.User u = byId(p.get("out_ids"));
        List<Object> rows = new ArrayList<>();
        if (u == null) return rows;
        if (path.endsWith("/ranks/search")) {
            // Days keep the order of their first fill. Daily net is close profit minus commission,
            // accumulated in order: day A with profit 100 and commission 5 gives 95 and cumulative
            // 95; day B with −20 and 5 gives −25 and cumulative 70.
            Map<String, double[]> days = new LinkedHashMap<>();
            for (Trading.Fill f : u.fills) {
                double[] d = days.computeIfAbsent(f.day, k -> new double[2]);
                d[0] += f.closeProfit - f.commission;
                d[1] += f.commission;
            }
            double cum = 0;
            int id = 1;
            for (Map.Entry<String, double[]> e : days.entrySet()) {
                cum += e.getValue()[0];
                rows.add(Json.obj("id", id++, "trading_day", e.getKey(), "daily_net_profit", e.getValue()[0],
                        "cumulative_net_profit", cum, "commission", e.getValue()[1]));
            }
        } else if (path.endsWith("/contest_invest_structures/analyze")) {
            Map<String, Double> win = new LinkedHashMap<>();
            Map<String, Integer> count = new LinkedHashMap<>();
            for (Trading.Fill f : u.fills) {
                // Close profit is summed per product, and the proportion is that product's share
                // of all fills: 3 of 4 fills gives 0.75.
                String product = trading.market.instruments.get(f.code).product;
                win.merge(product, f.closeProfit, Double::sum);
                count.merge(product, 1, Integer::sum);
            }
            for (String product : win.keySet()) {
                rows.add(Json.obj("phase_id", 1, "win_amount", String.valueOf(win.get(product)),
                        "proportion", (double) count.get(product) / u.fills.size(), "variety", product));
            }
        } else {
            // r holds the wins closing longs, wins closing shorts, losses closing longs and losses
            // closing shorts, each as a positive sum. Only fills with offset 2 count, and a zero
            // profit counts as a win that adds nothing.
            double[] r = new double[4];
            for (Trading.Fill f : u.fills) {
                if (f.offset != 2) continue;
                boolean bull = f.dir == 0; // selling (0) closes a long position
                int k = f.closeProfit >= 0 ? (bull ? 0 : 1) : (bull ? 2 : 3);
                r[k] += Math.abs(f.closeProfit);
            }
            rows.add(Json.obj("win_by_bull", r[0], "win_by_bear", r[1], "lose_by_bull", r[2], "lose_by_bear", r[3],
                    "trading_day", LocalDate.now().toString()));
        }
        return rows;
    }
}
