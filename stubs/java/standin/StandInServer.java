// Stand-in for the app's trading back end and social HTTP API, which can't be had here. One TCP
// port serves all six services the client speaks (trade login, market login, trade, query, market,
// history; frames as in protocol.md §1.1) and one HTTP port serves the social API, the update
// check, the match URLs and the pages the app opens in WebViews. Run alone:
//   java -cp target/classes standin.StandInServer 9701 9702
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Listens on loopback on one TCP port for framed JSON requests and one HTTP port whose requests go
 * to Social, and records each request so tests can read it through received(). Each accepted
 * socket gets its own daemon thread that reads a big-endian outer length, then a little-endian
 * body length, type and flag, and decodes the payload by flag (gzip, RC4 or both). It routes the
 * request by type and first element to heartbeats, subscriptions, instrument lists, quotes and
 * 200-bar history chunks, or to Trading for logins and orders. A ticker thread advances Market
 * once a second, sends the pushes Trading has queued to the trade connections of the matching
 * investor, and sends a type 103 tick for each subscribed code; pushes are also flushed after
 * every frame. stop closes the sockets and the HTTP server and interrupts the ticker, and a later
 * start builds fresh Market and Trading state.
 */
public class StandInServer {
    /** The key literal the client's ConnectionChannel holds; RC4 restarts for every message. */
    private static final byte[] RC4_KEY = "RC4_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
    private static final boolean LOG = Boolean.getBoolean("standin.log");

    private Market market;
    private Trading trading;
    private ServerSocket serverSocket;
    private HttpServer http;
    private Thread acceptor, ticker;
    private volatile boolean running;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final Map<Integer, String> devices = new ConcurrentHashMap<>(); // investor -> device of the last login
    private String address;

    public static void main(String[] args) throws IOException {
        int tcp = args.length > 0 ? Integer.parseInt(args[0]) : 9701;
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9702;
        new StandInServer().start(tcp, port);
        System.out.println("stand-in server: TCP 127.0.0.1:" + tcp + ", HTTP http://127.0.0.1:" + port + "/");
    }

    public synchronized void start(int tcpPort, int httpPort) throws IOException {
        if (running) return;
        received.clear();
        devices.clear();
        market = new Market();
        trading = new Trading(market);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        serverSocket = new ServerSocket(tcpPort, 50, loopback);
        address = "127.0.0.1:" + serverSocket.getLocalPort();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);
        Social social = new Social(trading, http.getAddress().getPort(), address);
        http.createContext("/", ex -> serveHttp(social, ex));
        http.start();
        running = true;
        acceptor = new Thread(this::accept, "standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        ticker = new Thread(this::tick, "standin-ticker");
        ticker.setDaemon(true);
        ticker.start();
    }

    /**
     * What reached the server since start, oldest first, for tests: each TCP frame as its type, a
     * space and its decoded body (e.g. "102 [2001,...]"); each HTTP request as "HTTP", method, URI
     * and body (e.g. "HTTP POST /path requestCode=1002..."), separated by spaces.
     */
    public List<String> received() {
        return new ArrayList<>(received);
    }

    private void record(String entry) {
        if (received.size() < 100000) received.add(entry);
    }

    public synchronized void stop() {
        running = false;
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        if (http != null) http.stop(0);
        for (Conn c : conns) c.close();
        conns.clear();
        if (ticker != null) ticker.interrupt();
    }

    // ------------------------------------------------------------------ TCP
    private void accept() {
        while (running) {
            try {
                Socket s = serverSocket.accept();
                s.setTcpNoDelay(true);
                Conn c = new Conn(s);
                conns.add(c);
                Thread t = new Thread(c, "standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) log("accept: " + e);
            }
        }
    }

    /** One walk step per second: fills and strategy peaks, then ticks for subscribed codes. */
    private void tick() {
        while (running) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            try {
                boolean rolled = market.step();
                trading.onStep(rolled);
                flushPushes();
                for (Conn c : conns) {
                    for (String code : c.subscriptions) {
                        Market.Instrument in = market.instruments.get(code);
                        if (in != null) c.send(103, 0, market.tick(in));
                    }
                }
            } catch (RuntimeException e) {
                log("tick: " + e);
            }
        }
    }

    private void flushPushes() {
        for (Object[] p : trading.drain()) {
            byte[] body = Json.write(p[1]).getBytes(StandardCharsets.UTF_8);
            for (Conn c : conns) {
                if (c.trade && c.investor == (Integer) p[0]) c.send(2, 0, body);
            }
        }
    }

    private final class Conn implements Runnable {
        final Socket socket;
        final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
        volatile boolean trade;
        volatile int investor = -1;

        Conn(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (running) {
                    int outer = in.readInt();
                    byte[] frame = new byte[outer];
                    in.readFully(frame);
                    ByteBuffer b = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
                    int n = b.getInt();
                    int type = b.getShort() & 0xffff, flag = b.getShort() & 0xffff;
                    byte[] payload = new byte[Math.min(n, outer - 8)];
                    b.get(payload);
                    try { // a bad frame is logged and skipped; the server never closes first
                        String text = new String(decode(payload, flag), StandardCharsets.UTF_8);
                        log("<- type " + type + " flag " + flag + ": " + text);
                        record(type + " " + text);
                        handle(this, type, flag, text);
                    } catch (RuntimeException e) {
                        log("bad request type " + type + " flag " + flag + ": " + e);
                    }
                    flushPushes();
                }
            } catch (IOException e) {
                // the client closed the connection; the server never closes first
            } finally {
                conns.remove(this);
                close();
            }
        }

        void send(int type, int flag, byte[] plain) {
            byte[] payload = encode(plain, flag);
            ByteBuffer b = ByteBuffer.allocate(12 + payload.length);
            b.putInt(8 + payload.length);
            b.order(ByteOrder.LITTLE_ENDIAN).putInt(payload.length).putShort((short) type).putShort((short) flag).put(payload);
            synchronized (this) {
                try {
                    OutputStream os = socket.getOutputStream();
                    os.write(b.array());
                    os.flush();
                } catch (IOException e) {
                    log("send: " + e);
                }
            }
        }

        void reply(int type, int flag, Object body) {
            String text = Json.write(body);
            log("-> type " + type + ": " + text);
            send(type, flag, text.getBytes(StandardCharsets.UTF_8));
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void handle(Conn c, int type, int flag, String text) {
        List<Object> req = Json.list(Json.parse(text));
        int code = (int) Json.num(req.isEmpty() ? null : req.get(0), 0);
        Object id = req.isEmpty() ? null : req.get(0);
        switch (type) {
            case 3: // trade heartbeat [3, [investorId, remark]]
                c.trade = true;
                c.investor = (int) Json.num(Json.at(req.get(1), 0), c.investor);
                c.reply(4, 0, Json.arr(4, Json.arr(10000)));
                return;
            case 10: // market heartbeat
                c.reply(10, 0, Json.arr(id, Json.arr(10000)));
                return;
            case 9:
                c.reply(9, flag, Json.arr(id, Json.arr(10000)));
                return;
            case 110:
            case 111: {
                for (Object s : Json.list(Json.at(req, 2))) {
                    String sc = Json.str(s);
                    if (type == 110 && market.instruments.containsKey(sc)) c.subscriptions.add(sc);
                    if (type == 111) c.subscriptions.remove(sc);
                }
                c.reply(type, flag, Json.arr(id, Json.arr(10000)));
                return;
            }
            case 511: {
                List<Object> rows = new ArrayList<>();
                for (Market.Instrument in : market.instruments.values()) rows.add(market.instrumentRow(in));
                c.reply(255, flag, Json.arr(id, Json.arr(10000, rows)));
                return;
            }
            case 507: {
                Market.Instrument in = market.instruments.get(Json.str(Json.at(Json.at(req, 2), 0)));
                c.reply(251, flag, in == null ? Json.arr(507, Json.arr(10001, "合约不存在"))
                        : Json.arr(507, Json.arr(10000, Json.arr(market.quoteRow(in)))));
                return;
            }
            case 103: { // history: [504|505, id, H, [code, {start_date, end_date | offset}]]
                Market.Instrument in = market.instruments.get(Json.str(Json.at(Json.at(req, 3), 0)));
                java.util.Map<String, Object> q = Json.map(Json.at(Json.at(req, 3), 1));
                Object rid = req.get(1);
                if (in == null) {
                    c.reply(103, flag, Json.arr(code, rid, Json.arr(10001, "合约不存在")));
                    return;
                }
                String start = Json.str(q.get("start_date"));
                List<Object> bars = code == 505 ? market.dayBars(in, start, Json.num(q.get("offset"), -250))
                        : market.minuteBars(in, start, q.containsKey("end_date") ? Json.str(q.get("end_date")) : start);
                for (int k = 0; k < bars.size(); k += 200) {
                    List<Object> chunk = new ArrayList<>(bars.subList(k, Math.min(bars.size(), k + 200)));
                    c.reply(103, flag, Json.arr(code, rid, Json.arr(10003, chunk)));
                }
                c.reply(103, flag, Json.arr(code, rid, Json.arr(10004)));
                return;
            }
            default:
        }
        if (type == 105 && code == 1001) {
            List<Object> r = trading.login(req, address);
            if (Json.num(Json.at(r.get(2), 0), 0) == 10000) loggedIn((int) Json.num(Json.at(r.get(2), 2), -1), Json.at(req.get(2), 5));
            c.reply(105, flag, r);
            return;
        }
        if (type == 105 && code == 5014) {
            c.reply(105, flag, trading.loginMarket(req, address));
            return;
        }
        if (code != 2013 && code != 2041 && code != 2195 && code != 9506) { // trade-service request
            c.trade = true;
            c.investor = (int) Json.num(Json.at(Json.at(req, 2), 0), c.investor);
        }
        for (List<Object> r : trading.handle(req)) c.reply(type, flag, r);
    }

    /** A login from another device than the user's last one logs their older connections out (notice 1011). */
    private void loggedIn(int investor, Object device) {
        String before = devices.put(investor, String.valueOf(device));
        if (before == null || before.equals(String.valueOf(device))) return;
        for (Conn o : conns) {
            if (o.trade && o.investor == investor) o.reply(2, 0, Json.arr(10002, Json.arr(1011, investor, "您的账号已在其他设备登录，本机已下线")));
        }
    }

    // ------------------------------------------------------------------ frame encoding
    static byte[] rc4(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("RC4");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(RC4_KEY, "RC4"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] gzip(byte[] data) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bos.toByteArray();
    }

    static byte[] gunzip(byte[] data) {
        try (InputStream gz = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return gz.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Flag 1 gzip, 2 RC4, 3 gzip(RC4(body)) — as the client writes them. */
    static byte[] encode(byte[] plain, int flag) {
        switch (flag) {
            case 1: return gzip(plain);
            case 2: return rc4(plain);
            case 3: return gzip(rc4(plain));
            default: return plain;
        }
    }

    static byte[] decode(byte[] payload, int flag) {
        switch (flag) {
            case 1: return gunzip(payload);
            case 2: return rc4(payload);
            case 3: return rc4(gunzip(payload));
            default: return payload;
        }
    }

    // ------------------------------------------------------------------ HTTP
    private void serveHttp(Social social, HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            // a file (application/octet-stream) travels as text of one char per byte, as files are answered
            String text = new String(body, "application/octet-stream".equals(ct) ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
            log("HTTP " + ex.getRequestMethod() + " " + ex.getRequestURI());
            record("HTTP " + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + text);
            Social.Reply r = social.handle(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                    ex.getRequestURI().getRawQuery(), text, ct);
            byte[] out = r.body.getBytes(r.type.contains("charset=UTF-8") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.status, out.length);
            ex.getResponseBody().write(out);
        } catch (RuntimeException e) {
            log("HTTP error: " + e);
            byte[] out = Json.write(Json.arr(0, 10001, "服务器内部错误")).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", Social.JSON);
            ex.sendResponseHeaders(500, out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    private static void log(String s) {
        if (LOG) System.out.println("[standin] " + s);
    }
}
