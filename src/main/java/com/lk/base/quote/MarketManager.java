/*
 * Keeps, for each contract code, the set of listeners that want realtime quotes, plus one set of
 * listeners for recent-quote batches. It talks to SessionManager only when a code gains its first
 * listener or loses its last one. The two inner callbacks are created once and handed out through
 * the getters, and they pass incoming responses on to listeners. The subscribe, unsubscribe and
 * add/remove methods lock on the manager, and both callbacks copy listener sets under that same
 * lock.
 */
package com.lk.base.quote;

import com.hc.hctrader.util.AppLog;
import com.lk.quote.market.callback.ErrorLoggingCallback;
import com.lk.quote.market.callback.ResponseCallback;
import com.lk.a.a.market.Order;
import com.lk.trade.order.SessionManager;
import com.lk.base.quote.util.ResponseParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 
 * @ClassName: MarketManager
 * @Description: 行情管理类,，包含实时行情回调处理和近期行情回调处理,
 *               向服务器定阅合约行情, 包括通知服务器停止合约行情订阅
 * 
 */
public class MarketManager {

	/**
	 * 实时行情回调
	 */
	private RealtimeListener realtimeListener = new RealtimeListener();

	/**
	 * 近期行情回调
	 */
	private RecentMarketListener recentListener = new RecentMarketListener();

	/**
	 * 合约订阅映射，key值是合约代码；
	 * value值是订阅了该合约的实时行情回调的集合；
	 */
	private Map<String, Set<MarketListener>> subscriptions = new HashMap<String, Set<MarketListener>>();

	/**
	 * 近期行情订阅集合
	 */
	private Set<MarketListener> recentListeners = new HashSet<MarketListener>();

	MarketManager() {

	}

	/**
	 * 清空订阅合约
	 */
	void clearAll() {
		// Only local state is dropped and no unsubscribe request is sent, so the next subscribe
		// for any code sends a fresh subscribe request.
		subscriptions.clear();
		recentListeners.clear();
	}

	/**
	 * 获得实时行情回调处理
	 * 
	 * @return
	 */
	RealtimeListener getRealtimeListener() {
		// Each getter returns the single instance created with the manager, so every caller gets
		// the same dispatcher reading this manager's maps.
		return this.realtimeListener;
	}

	/**
	 * 获得近期行情回调
	 * 
	 * @return
	 */
	RecentMarketListener getRecentListener() {
		return this.recentListener;
	}

	/**
	 * 订阅一个合约，如果该合约没有任何订阅者，则会向服务器请求订阅该合约，第一次订阅时同时请求分钟数据。
	 * 
	 * @param code
	 *            定阅的合约代码
	 * @param listener
	 *            实时行情的订阅者
	 * @throws IOException
	 */
	synchronized void subscribe(String code, MarketListener listener,
			boolean isfirst) throws IOException {
		// A missing entry is the only case that sends a subscribe request; a code that is already
		// mapped, even to an emptied set, just gets the listener added.
		Set<MarketListener> listeners = subscriptions.get(code);
		if (listeners == null) {
			listeners = new HashSet<MarketListener>();
			listeners.add(listener);
			AppLog.error("subscribing..." + code);
			AppLog.info("MarketManager:建立" + code
					+ "合约实时行情回调."+"且" + code + "合约的观察者数量为0，新增加的观察者"
					+listeners+ "发送订阅行情指令.");
			// The set is stored only after the request is sent. If subscribeCode throws IOException,
			// the code stays unmapped and later calls will send it again.
			SessionManager.getInstance().subscribeCode(code,
					new ErrorLoggingCallback());
			subscriptions.put(code, listeners);
			// Minute data goes out only with a new subscription: if isfirst is true but the code
			// is already mapped, the else branch runs and nothing is requested.
			if(isfirst){
				SessionManager.getInstance().requestMinuteData(code, 1, null);
			}
		} else {
			listeners.add(listener);
			AppLog.info("MarketManager:建立" + code
					+ "合约实时行情回调." + code+ "合约的观察者数量为"
						+ listeners.size()+".分别是"+listeners+".不需要发送订阅该合约行情指令");
		}
		
	}

	/**
	 * 订阅多个合约，如果该合约没有任何订阅者，则会向服务器请求订阅该合约。
	 * 
	 * @param codes
	 * @param listener
	 * @param isfirst
	 * @throws IOException
	 */
	synchronized void subscribe(Set<String> codes, MarketListener listener,
			boolean isfirst) throws IOException {
		// Codes that are already mapped get the listener at once, before any request, so those
		// additions remain even if subscribeCodes throws; only unmapped codes are batched.
		Set<String> toSubscribe = new HashSet<String>();
		for (String code : codes) {
			Set<MarketListener> listeners = subscriptions.get(code);
			if (listeners == null) {
				toSubscribe.add(code);
			} else {
				listeners.add(listener);
			}
		}
		if (toSubscribe.size() > 0) {
			AppLog.error("subscribing..." + toSubscribe);
			AppLog.info("MarketManager:发送订阅" + toSubscribe + "合约的行情指令，并且建立回调，因为他们还没有观察者.");
			SessionManager.getInstance().subscribeCodes(toSubscribe,
					new ErrorLoggingCallback());
			// The sets are stored only after the request is sent, as in subscribe(String).
			for (String code : toSubscribe) {
				Set<MarketListener> listeners = new HashSet<MarketListener>();
				listeners.add(listener);
				subscriptions.put(code, listeners);
			}
			if (isfirst) {
				// 第一次订阅，为每个新订阅的合约请求分钟数据
				for (String code : toSubscribe) {
							// One request per new code: for codes {A, B, C} with A already mapped
							// and isfirst true, subscribeCodes carries {B, C} and
							// requestMinuteData runs for B and C.
							SessionManager.getInstance().requestMinuteData(code,
									1, null);
				}
			}
		}
	}

	/**
	 * 取消某个观察者对所有合约的订阅，如果合约没有观察者，则请求取消订阅该合约。
	 * 
	 * @param listener
	 * @throws IOException
	 */
	synchronized void unsubscribe(MarketListener listener) throws IOException {
		// Codes are collected and removed after the loop, because removing map entries during a
		// for-each over entrySet would throw ConcurrentModificationException.
		Set<String> toUnsubscribe = new HashSet<String>();
		for (Map.Entry<String, Set<MarketListener>> entry : subscriptions
				.entrySet()) {
			entry.getValue().remove(listener);
			if (entry.getValue().size() == 0) {
				toUnsubscribe.add(entry.getKey());
			}
		}
		if (toUnsubscribe.size() > 0) {
			AppLog.error("unsubscribing..." + toUnsubscribe);
			AppLog.info("MarketManager:发送取消" + toUnsubscribe + "合约的行情指令，并且取消回调，因为他们没有观察者了");
			SessionManager.getInstance().unsubscribeCodes(toUnsubscribe,
					new ErrorLoggingCallback());
			// Entries go only after unsubscribeCodes returns; if it throws, the emptied sets stay
			// mapped.
			for (String code : toUnsubscribe) {
				subscriptions.remove(code);
			}
		}
	}

	/**
	 * 取消订阅一个合约,如果该合约没有观察者，则请求取消订阅该合约。
	 * 
	 * @param code
	 *            合约代码
	 * @throws IOException
	 */
	synchronized void unsubscribe(String code, MarketListener listener)
			throws IOException {
		// An unknown code, or a listener not in its set, changes nothing and sends no request.
		Set<MarketListener> listeners = subscriptions.get(code);
		if (listeners != null) {
			listeners.remove(listener);
			if (listeners.size() == 0) {
				AppLog.error("unsubscribing..." + code);
				SessionManager.getInstance().unsubscribeCode(code,
						new ErrorLoggingCallback());
				subscriptions.remove(code);
				AppLog.info("MarketManager:取消" + code
						+ "合约行情回调.且观察者的个数为0，发送取消行情指令");
			} else {
				AppLog.info("MarketManager:取消" + code
						+ "合约行情回调.观察者的个数为" + listeners.size()
						+ "，分别是"+listeners+"不需要发送取消行情指令");
			}
		}
	}

	/**
	 * 增加一个近期行情消息的监听器
	 */
	synchronized void addRecentListener(MarketListener listener) {
		// Recent listeners are not tied to any code; each parsed batch goes to all of them, and
		// adding one twice has no effect.
		this.recentListeners.add(listener);
	}

	/**
	 * 删除一个近期行情消息的监听器
	 * 
	 * @param listener
	 */
	synchronized void removeRecentListener(MarketListener listener) {
		this.recentListeners.remove(listener);
	}

	// 实时行情消息回调，一个合约的实时行情，向各个订阅了该合约的的listener分发

	class RealtimeListener implements ResponseCallback {

		private RealtimeListener() {
		}

		@Override
		public void onResponse(Response response) {
			Order trade = null;
			try {
				// A payload that fails to parse is reported to ConnectionManager and dropped; no
				// listener's onFailure is called.
				trade = ResponseParser.parseBinaryTrade(response.getPayload());
			} catch (Exception e) {
				ConnectionManager.getInstance().reportError(
						"实时行情解析出错", e);
				return;
			}
			Set<MarketListener> listeners;
			// The copy is taken under the manager lock, so listeners run without holding it, and a
			// listener that subscribes or unsubscribes does not change the set being iterated.
			synchronized (MarketManager.this) {
				listeners = subscriptions.get(trade.getSymbol());
				if (listeners != null) {
					listeners = new HashSet<MarketListener>(listeners);
				}
			}
			if (listeners != null) {
				for (MarketListener listener : listeners) {
					listener.onMarket(trade);
				}
			}
		}

		@Override
		public boolean parseStatus(Response response) {
			return false;
		}
	}

	// 近期行情消息监听器，负责向订阅了近期行情的listener分发行情

	class RecentMarketListener implements ResponseCallback {

		private RecentMarketListener() {
		}

		@Override
		public void onResponse(Response response) {
			// Listeners are called on a copy taken under the lock.
			Set<MarketListener> snapshot;
			synchronized (MarketManager.this) {
				snapshot = new HashSet<MarketListener>(recentListeners);
			}
			// On a failed status every listener gets the fixed message and a null exception; the
			// message set by parseStatus is not passed on.
			if (!response.isSuccess()) {
				for (MarketListener marketListener : snapshot) {
					marketListener.onFailure("近期行情解析出错.",
							null);
				}
				return;
			}
			try {
				List<Order> trades = ResponseParser.parseTrades(response
						.getContent());
				// An empty list notifies no one, not even through onFailure.
				if (trades.size() > 0) {
					for (MarketListener listener : snapshot) {
						listener.onRecentMarket(trades);
					}
				}
			} catch (Exception e) {
				// This also catches exceptions thrown by a listener's onRecentMarket, so one
				// failing listener makes every listener in the snapshot get onFailure, including
				// those already served.
				for (MarketListener listener : snapshot) {
					listener.onFailure("近期行情解析出错.",
							e);
				}
			}
		}

		@Override
		public boolean parseStatus(Response response) {
			try {
				// Element 1 must be an array of status and message: for [x, [10001, "m"]] the
				// response becomes a failure with message "m", and any other status means success.
				JSONArray body = new JSONArray(response.getContent());
				body = (JSONArray) body.get(1);
				if (body.getInt(0) == 10001) {
					response.setSuccess(false);
					response.setMessage(body.getString(1));
				} else {
					response.setSuccess(true);
				}
			} catch (JSONException e) {
				response.setSuccess(false);
				response.setMessage(e.getMessage() + ", "
						+ response.getContent());
			}
			// Returns false whatever the outcome.
			return false;
		}
	}

}
