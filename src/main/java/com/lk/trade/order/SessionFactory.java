/*
 * Holds a single shared factory that opens the various session types. Each open method reads a
 * "host:port" string from a different field of the Session config and splits it on the colon. It
 * then parses the port and passes host, port and config to that session class's getInstance. The
 * session classes are singletons themselves, so after the first call the host and port have no
 * effect.
 */
package com.lk.trade.order;

import com.lk.base.quote.Session;

import java.io.IOException;

public class SessionFactory {

    private static SessionFactory sessionFactory;

    private SessionFactory() {
    }


    static SessionFactory getInstance() {
        if (sessionFactory == null) {
            synchronized (SessionFactory.class) {
                if (sessionFactory == null)
                    sessionFactory = new SessionFactory();
            }
        }

        return sessionFactory;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Copying is refused so that getInstance remains the only way to obtain the factory.
        throw new CloneNotSupportedException();
    }

    public MarketSession openAccountSession(Session config) throws IOException {

        // Takes the last entry of the channels list; an empty list throws
        // IndexOutOfBoundsException.
        String value = (String) config.getChannels().get(config.getChannels().size() - 1);

        // A value with no colon makes addr[1] throw, and a non-numeric port throws
        // NumberFormatException. Extra colon-separated parts are ignored.
        String addr[] = value.split(":");
        String host = addr[0];
        int port = Integer.parseInt(addr[1]);

        MarketSession protocol = MarketSession.getInstance(host, port, config);

        return protocol;
    }

    public HistorySession openMarketSession(Session config) throws IOException {

        String value = config.getMode();

        String addr[] = value.split(":");
        String host = addr[0];
        int port = Integer.parseInt(addr[1]);

        HistorySession connection = HistorySession.getInstance(host, port, config);

        return connection;
    }

    public LoginService getConnectionPool() throws IOException {
        // Unlike the other methods, this one takes no config and reads no address.
        return LoginService.create();
    }

    public TradeOrderService openSubscriptionSession(Session config) throws IOException {
        String value = config.getEnvironment();

        String addr[] = value.split(":");
        String host = addr[0];
        int port = Integer.parseInt(addr[1]);

        TradeOrderService session = TradeOrderService.getInstance(host, port, config);
        return session;
    }

    public TradeSession openTradeSession(Session config) throws IOException {
        String value = config.getNote();

        String addr[] = value.split(":");
        String host = addr[0];
        int port = Integer.parseInt(addr[1]);

        TradeSession connection = TradeSession.getInstance(host, port, config);
        return connection;
    }


}
