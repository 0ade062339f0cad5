/*
 * A process-wide holder that ties the connection layer to the app. It owns the topic settings and
 * the market registry and holds the current Session. It forwards handler registration, reply
 * dispatch and error reports to whatever session, Dispatcher and ErrorListener have been set, and
 * passes subscription calls straight to the registry.
 */
package com.lk.base.quote;

import com.lk.quote.market.callback.ResponseCallback;

import java.io.IOException;
import java.util.Set;

public class ConnectionManager {
	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile ConnectionManager instance;
	
	private MarketTopics topics;
	private Session session;
	
	private MarketManager registry;
	
	private Dispatcher dispatcher;
	private ErrorListener errorListener;
	
	public interface Dispatcher {
		void execute(Runnable r);
	}
	
	public interface ErrorListener {
		void onError(String message, Exception e);
	}
	
	public static ConnectionManager getInstance() {
		if (instance == null) {
			synchronized (ConnectionManager.class) {
				if (instance == null) {
					instance = new ConnectionManager();
				}
			}
		}
		
		return instance;
	}
	
	private ConnectionManager() {
		this.topics = new MarketTopics();		
		this.registry = new MarketManager();
	}
	
	public void setDispatcher(Dispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}
	
	/**
	 * The two market reply topics are bound to the registry's listeners each time a non-null
	 * session is set. A null session clears the current one without registering anything.
	 */
	public synchronized void setSession(Session s) {
		if (s != null) {
			s.registerHandler("com.lk.cheetah.connector.market_reply", registry.getRealtimeListener());
			s.registerHandler("com.lk.cheetah.connector.recent_market_reply", registry.getRecentListener());
		}
		
		this.session = s;
	}

	/**
	 * Each handler method is a no-op, or returns null, while no session is set.
	 */
	public synchronized void registerHandler(String topic, ResponseCallback handler) {
		if (session == null) {
			return;
		}
		
		session.registerHandler(topic, handler);
	}
	
	public synchronized void unregisterHandler(String topic) {
		if (session == null) {
			return;
		}
		
		session.unregisterHandler(topic);
	}
	
	public synchronized ResponseCallback getHandler(String topic) {
		if (session == null) {
			return null;
		}
		
		return session.getHandler(topic);
	}

	public Session getSession() {
		return session;
	}
	
	public MarketTopics getTopics() {
		return topics;
	}
	
	/**
	 * Runnables are dropped while no Dispatcher is set, so onResponse never runs.
	 */
	public synchronized void dispatch(Runnable r) {
		if (dispatcher != null) {
			dispatcher.execute(r);
		}
	}
	
	public void reportError(String message, Exception e) {
		if (this.errorListener != null) {
			this.errorListener.onError(message, e);
		}
	}
	
	public void setErrorListener(ErrorListener errorListener) {
		this.errorListener = errorListener;
	}

	public void subscribe(String topic, MarketListener listener, boolean createStream) throws IOException {
		registry.subscribe(topic, listener, createStream);
	}
	
	/**
	 * Passes the whole set to the registry's set overload of subscribe.
	 */
	public void subscribeAll(Set<String> topic, MarketListener listener, boolean createStream) throws IOException {
		registry.subscribe(topic, listener, createStream);
	}
	
	public void unsubscribe(String topic, MarketListener listener) throws IOException {
		registry.unsubscribe(topic, listener);
	}
	
	public void unsubscribe(MarketListener l) throws IOException {
		registry.unsubscribe(l);
	}
	
	public void addRecentListener(MarketListener l) {
		registry.addRecentListener(l);
	}
	
	public void removeRecentListener(MarketListener l) {
		registry.removeRecentListener(l);
	}
	
	/**
	 * Clears only the registry; the session, dispatcher and error listener stay as they were.
	 */
	public void shutdown() {
		registry.clearAll();
	}
}
