/*
 * Logs a trading account in, loads account and market data into the session, and then reports once
 * to the listener. run logs in the primary account and re-runs itself with confirmed set when
 * forceRelogin or the user's confirmation allows. It then logs in the secondary account and sends
 * seven requests, whose callbacks parse the replies into session attributes or app settings. Each
 * finished step calls onStepDone, and the eighth call triggers abort, which reports success. fail
 * and abort both post to the handler and check finished, so only the first outcome reaches the
 * listener; a 20 s timer calls fail if nothing has been reported by then.
 */
package com.hc.hctrader.data.callback;

import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.handler.HeartbeatHandler;
import com.hc.hctrader.handler.NotificationHandler;
import com.hc.hctrader.handler.OrderReturnHandler;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.module.custom.DialogHelper;
import com.hc.hctrader.module.information.InformationRepository;
import com.hc.hctrader.util.AppExitHelper;
import com.hc.hctrader.util.AppLog;
import com.lk.api.RemoteApiClient;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.Response;
import com.lk.base.quote.Session;
import com.lk.quote.market.callback.AbstractProcessingCallback;
import com.lk.quote.market.callback.AbstractSimpleCallback;
import com.lk.a.a.market.ContractInfo;
import com.lk.a.a.market.IndicatorSeries;
import com.lk.a.a.market.Instrument;
import com.lk.a.a.market.PriceArrays;
import com.lk.a.a.market.TradeSegment;
import com.lk.trade.order.SessionManager;
import com.lk.base.quote.util.CollectionUtils;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.base.quote.util.ResponseParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class LoginTask extends HandlerTask {
	/**
	 * Steps finished in the current run. onStepDone compares it with 8, and run resets it to 0, so
	 * a re-run starts counting afresh.
	 */
	private int pendingCount;
	private Context context;
	private String account;
	private String secondaryAccount;
	private String brokerId;
	private String password;
	private String loginKey;
	private boolean checkSession;
	private boolean askConfirm;
	/**
	 * True once fail or abort has reached the listener; any later outcome, including a late
	 * timeout, is ignored.
	 */
	private boolean finished;
	/**
	 * Sent as the last login argument. It is false on the first pass and is set true just before
	 * the task is re-run.
	 */
	private boolean confirmed = false;
	/**
	 * Timeout timer of the current run; it is null after cancelTimer.
	 */
	private Timer timer;
	/**
	 * When true, a first failed login is retried once with confirmed set instead of failing
	 * straight away.
	 */
	private boolean forceRelogin;

	public LoginTask(Context context, String account, String secondaryAccount,
			LoadListener l, 
			String brokerId, 
			String password, 
			String loginKey,
			boolean checkSession,
			boolean askConfirm, boolean forceRelogin) {
		super(l);
		this.context = context;
		this.account = account;
		this.secondaryAccount = secondaryAccount;
		this.brokerId = brokerId;
		this.password = password;
		this.loginKey = loginKey;
		this.checkSession = checkSession;
		this.askConfirm = askConfirm;
		this.forceRelogin = forceRelogin;
	}

	@Override
	public void run() {

		try {
			final AppSettings settings = AppSettings.getInstance();
			// Reset here because the same task object is executed again after a confirmation or a
			// forced relogin.
			pendingCount = 0;
			finished = false;

			SessionManager manager = SessionManager.getInstance();
			// Read before login; if it is null, the trade gear and message handlers are set up
			// later in this run.
			Session session = ConnectionManager.getInstance().getSession();
            timer = new Timer();
            // Fires once after 20000 ms. If no outcome has been reported by then, the login fails
            // with a timeout message.
            timer.schedule(new TimerTask() {

				@Override
				public void run() {
					fail("登录超时, 请稍候再试。", new Exception());
				}

			}, 20000);
            // Uppercasing with Locale.US keeps the broker id independent of the device language.
            final Response response = manager.login(account, brokerId.toUpperCase(Locale.US), password,
					loginKey, AppExitHelper.getDeviceId(), checkSession, confirmed);
			if (!response.isSuccess()) {
				// With forceRelogin, a failure on the first pass re-runs the task with confirmed set.
				// The timer is cancelled first because run() creates a new one.
				if(forceRelogin && !confirmed){
					cancelTimer();
					confirmed = true;
					settings.execute(this);
				} else {
					// Reached when forceRelogin is off, or when the forced pass has already been
					// made. For example, with askConfirm true and code 1000 a dialog is shown; any
					// other code, or askConfirm false, fails at once.
					if (askConfirm && response.getCode() == 1000) {
						cancelTimer();
						// The dialog is posted so that it is built on the handler's thread. OK
						// re-runs the task with confirmed set, and Cancel fails the login.
						post(new Runnable() {
							
							@Override
							public void run() {
								DialogHelper.showConfirmDialog(context, response.getMessage(), "确定", "取消", new DialogInterface.OnClickListener() {
									
					                @Override
					                public void onClick(DialogInterface dialog, int which) {
					                    confirmed = true;
					                    settings.execute(LoginTask.this);
					                }
					            }, new DialogInterface.OnClickListener() {
									
					            	@Override
					            	public void onClick(DialogInterface dialog, int which) {
					            		fail("登录失败2： " + response.getMessage(), null);
					            	}
					            });
							}
						});
					} else {
						fail("登录失败1： " + response.getMessage(), null);
					}
				}
			} else {
				// This runs only after the primary login succeeds, and sends the same broker id,
				// password, key and device id for the secondary account.
				Response readResp = manager.loginSimple(secondaryAccount, brokerId.toUpperCase(Locale.US), password,
						loginKey, AppExitHelper.getDeviceId());

				if (!readResp.isSuccess()) {
					fail("登录失败： " + readResp.getMessage(), null);
				}

				else {
					
					settings.updateProgress("正在获取登录所需信息.");
					// If there was no session before login, a fresh trade gear is stored and the
					// notification, heartbeat and order reply handlers are registered on the
					// session that now exists.
					if(session == null)
					{
						TradeGear gear = new TradeGear();
						ConnectionManager.getInstance().getSession().putAttribute("com.lk.lktrader.trade_gear", gear);
						ConnectionManager.getInstance().registerHandler("com.lk.cheetah.connector.notification_reply", new NotificationHandler());
						ConnectionManager.getInstance().registerHandler("com.lk.cheetah.connector.heart_beat", new HeartbeatHandler());
						ConnectionManager.getInstance().registerHandler("com.lk.cheetah.connector.order_reply", new OrderReturnHandler());
					}
					// Each of these seven requests adds one step through its callback chain when
					// it succeeds. Together with the call at the end of this block, that makes
					// eight steps.
					manager.requestAccountInfo(new MarginRateCallback());
					manager.requestPositions(new CommissionRateCallback());
					manager.requestOrderHistory(new TradingSignalCallback());
					manager.requestSessionInfo(new MarketConnectionCallback());
					manager.connect();
					manager.requestHoldings(new TradeDayCallback());
					manager.requestTradeRecords(new UserInfoCallback());
					manager.requestCashFlow(new ExchangeRateCallback());
					boolean bl =RemoteApiClient.getInstance().login(settings.checkSession(null)).isSuccess();
					// The behaviour rules need the token of a successful HTTP login; without it the
					// rules saved locally are used.
					if (bl)
					  RemoteApiClient.getInstance().getBehaviorControl(settings.checkSession(null));
					else
						ConnectionManager.getInstance().getSession().setPolicy(settings.getControlDate());
					// A missing flag counts as false, so unread information is synced only when
					// the flag is present and true.
					Boolean hasPriv = (Boolean) ConnectionManager.getInstance().getSession().getTopicFlags().get("notification_priv");
					if(hasPriv != null && hasPriv) {
						boolean hasUnread = InformationRepository.syncUnread();
						settings.setHasNewestInformation(hasUnread);
					}
					// Only the confirmation dialog uses context, and this path never shows it, so
					// the reference is released here.
					context = null;
					// This is the run body's own step. The login counts as done only when the
					// seven request chains have each added their step as well.
					onStepDone();
				}
			}
			
		}catch (IOException e) {
			// Both catches log the error first. Network errors get a message asking the user to
			// check the connection; any other exception gets a generic failure message.
			AppLog.errorWithThrowable("", e);
			fail("登陆失败: 网络不可用,请确认手机是否连入网络." + e.getMessage(), e);
		}catch (Exception e) {
			AppLog.errorWithThrowable("", e);
			fail("登陆失败.", e);
		}
	}

	/**
	 * Hands the error to the listener on the handler's thread. The finished check lets the first
	 * of fail or abort win, so a timeout after success, or a second failing callback, is dropped.
	 * On failure the connection manager's session is also cleared.
	 */
	private void fail(final String message, final Exception e) {
		post(new Runnable() {

			@Override
			public void run() {
				if (!finished) {
					cancelTimer();
					finished = true;
					listener.onError(message, e);
					ConnectionManager.getInstance().setSession(null);
				}
			}
		});
	}

	/**
	 * Reports success once: it marks the connection as up, stops the timeout and calls onSuccess
	 * with null. Like fail, it is guarded by finished.
	 */
	private void abort() {
		post(new Runnable() {

			@Override
			public void run() {
				if (!finished) {
					AppSettings.getInstance().notifyConnection(true);
					cancelTimer();
					listener.onSuccess(null);
					finished = true;
				}
			}
		});
	}
	
	/**
	 * Cancels and purges the timer and then nulls the field, so a repeated call, or a call after
	 * the timer has fired, does nothing.
	 */
	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	/**
	 * Counts one step for the session info reply and stores nothing.
	 */
	private class MarketConnectionCallback extends AbstractSimpleCallback {

		public MarketConnectionCallback() {
			super("行情网管连接异常．");
		}

		@Override
		public void processBody(Response response) throws JSONException {
			onStepDone();
		}

		@Override
		public void onError(String reason, Exception e) {
			fail(reason, e);
		}
	}

	/**
	 * Handles the cash flow reply: it stores the parsed currency info on the session's trade gear
	 * and counts one step.
	 */
	private class ExchangeRateCallback extends AbstractProcessingCallback {

		public ExchangeRateCallback() {
			super("获取汇率异常");
		}

		@Override
		public void processData(Response response) throws JSONException {
			TradeGear gear = (TradeGear) ConnectionManager.getInstance().getSession()
					.getAttribute("com.lk.lktrader.trade_gear");
			gear.setCurrencyInfo(ResponseParser.parseCurrencyInfo(response.getContent()));
			onStepDone();
		}
		
		@Override
		public boolean parseStatus(Response response) {
			String json = response.getContent();
			try {
				JSONArray array = new JSONArray(response.getContent());
				JSONArray arr = array.getJSONArray(2);
				response.setSuccess(true);
				if(arr.getInt(0) == 10003){
					return false;
				}
				if(arr.getInt(0) == 10005 || arr.getInt(0) == 10001){
					response.setSuccess(false);
					response.setMessage(arr.getString(1));
					return true;
				}
				if(arr.getInt(0) == 10004)
					response.setOneWay(true);
				return true;
			} catch (JSONException e) {
				response.setSuccess(false);
				response.setMessage("Something goes wrong the response JSON" + response.getContent());
			}
			return true;
		}

		@Override
		public void onError(String reason, Exception e) {
			AppLog.errorWithThrowable(">>>>>", e);
			fail(reason, e);
		}
	}

	/**
	 * Handles the positions reply: the parsed limit table is stored under the commission map key,
	 * then one step is counted.
	 */
	private class CommissionRateCallback extends AbstractProcessingCallback {

		public CommissionRateCallback() {
			super("手续费率获取异常");
		}

		@Override
		public void processData(Response response) throws JSONException {
			Map<String, PriceArrays> map = ResponseParser.parseLimitTable(response.getContent());
			ConnectionManager.getInstance().getSession().putAttribute("com.lk.lktrader.commission_map", map);
			onStepDone();
		}

		@Override
		public void onError(String reason, Exception e) {
			fail(reason, e);
		}
	}

	/**
	 * Handles the account info reply: the parsed rate table is stored under the margin map key,
	 * then one step is counted.
	 */
	private class MarginRateCallback extends AbstractProcessingCallback {

		public MarginRateCallback() {
			super("保证金率获取异常");
		}

		@Override
		public void processData(Response response) throws JSONException {
			Map<String, IndicatorSeries> map = ResponseParser.parseRateTable(response.getContent());
			ConnectionManager.getInstance().getSession().putAttribute("com.lk.lktrader.margin_map", map);
			onStepDone();
		}

		@Override
		public void onError(String reason, Exception e) {
			fail(reason, e);
		}
	}

	/**
	 * Handles the order history reply: trade segments keyed by code are stored under the trading
	 * signal key, then one step is counted.
	 */
	private class TradingSignalCallback extends AbstractProcessingCallback {

		public TradingSignalCallback() {
			super("交易信号获取异常");
		}

		@Override
		public void processData(Response response) throws JSONException {
			Map<String, List<TradeSegment>> map = ResponseParser.parseTradingSessions(response.getContent());
			ConnectionManager.getInstance().getSession().putAttribute("com.lk.lktrader.trading_sig", map);
			onStepDone();
		}

		@Override
		public void onError(String reason, Exception e) {
			fail(reason, e);
		}
	}

	/**
	 * Stores the account from the trade records reply but counts no step itself. The fund flow
	 * request it queues adds that step through LabelCallback, and an IOException while sending
	 * that request fails the login.
	 */
	private class UserInfoCallback extends AbstractProcessingCallback {

		public UserInfoCallback() {
			super("用户信息获取异常");
		}

		@Override
		public void processData(Response response) throws JSONException {
			ContractInfo info = ResponseParser.parseUserInfo(response.getContent());
			ConnectionManager.getInstance().getSession().setAccount(info);

			AppSettings settings = AppSettings.getInstance();
			settings.execute(new Runnable() {

				@Override
				public void run() {
					try {
						SessionManager.getInstance().requestFundFlow(new LabelCallback());
					} catch (IOException e) {
						fail("获取标签失败", e);
					}
				}

			});
		}

		@Override
		public void onError(String reason, Exception e) {
			fail(reason, e);
		}
	}

	/**
	 * Turns the holdings reply into a map from code to expiry and chains the instrument request.
	 * The step is counted by InstrumentCallback, not here.
	 */
	private class TradeDayCallback extends AbstractProcessingCallback {

		public TradeDayCallback() {
			super("交易日获取异常");
		}

		@Override
		public void processData(Response response) throws JSONException {
			Map<String, String> contractMap = ResponseParser.parseExpireDates(response.getContent());
			fetchInstruments(contractMap);
		}

		private void fetchInstruments(final Map<String, String> contractMap) {
			AppSettings settings = AppSettings.getInstance();
			// Sent through settings.execute rather than directly inside the callback; if the send
			// fails, the login fails.
			settings.execute(new Runnable() {

				@Override
				public void run() {
					try {
						SessionManager.getInstance().requestMarketStatus(new InstrumentCallback(contractMap));
					} catch (IOException e) {
						fail("登陆失败:", e);
					}
				}

			});
		}

		@Override
		public void onError(String reason, final Exception e) {
			// 没有异常对象时仍继续获取合约，否则直接回调失败
			if (e == null) {
				try {
					SessionManager.getInstance().requestMarketStatus(new InstrumentCallback(null));
				} catch (IOException e1) {
					fail("登陆失败:", e1);
				}
			} else {
				fail(reason, e);
			}
		}
	}

	/**
	 * The final data step: it builds the instrument lookups and reconciles the user's saved lists
	 * with the instruments that exist now.
	 */
	private class InstrumentCallback extends AbstractSimpleCallback {
		private List<String> activeInstruments;
		private Map<String, String> contractMap;

		public InstrumentCallback(Map<String, String> contractMap) {
			super("合约获取异常");
			this.contractMap = contractMap;
		}

		@Override
		public boolean parseStatus(Response response) {
			// Primary contracts are fetched over HTTP only when the status is successful. A
			// failure is logged and leaves the list null, which makes processBody skip the primary
			// contract step.
			boolean result = super.parseStatus(response);
			if (response.isSuccess()) {
				try {
					this.activeInstruments = RemoteApiClient.getInstance().getPrimaryContracts(AppSettings.getInstance().checkSession(null));
				} catch (Exception e) {
					AppLog.errorWithThrowable("主力合约获取失败", e);
				}
			}
			return result;
		}

		@Override
		public void processBody(Response response) throws JSONException {
			Map<String, Instrument> map = ResponseParser.parseInstruments(response.getContent(), contractMap);
			ConnectionManager.getInstance().getSession().putAttribute("com.lk.lktrader.instrument_map", map);
			// Codes by exchange tab (the general exchanges share "EXGL"), instruments by numeric id
			// and an instrument of each product by product code.
			Map<String, List<String>> codesByExchange = new HashMap<String, List<String>>();
			SparseArray<Instrument> instrumentsById = new SparseArray<Instrument>();
			Map<String, Instrument> instrumentsByProduct = new HashMap<String, Instrument>();
			for (Instrument instrument : map.values()) {
				String exchange = InstrumentCache.mapExchange(instrument.getExchangeId());
				// Each exchange's list is created the first time that exchange appears.
				if (codesByExchange.get(exchange) == null) {
					codesByExchange.put(exchange, new ArrayList<String>());
				}
				codesByExchange.get(exchange).add(instrument.getCode());
				instrumentsById.put(instrument.getInstrumentId(), instrument);
				// Only one instrument is kept per product code; a later one in the iteration
				// replaces an earlier one.
				instrumentsByProduct.put(instrument.getProductCode(), instrument);
			}
			ConnectionManager.getInstance().getSession().putAttribute("com.lk.lktrader.exchange_instrument_map", codesByExchange);
			ConnectionManager.getInstance().getSession().putAttribute("com.lk.lktrader.instrument_id_map", instrumentsById);
			ConnectionManager.getInstance().getSession().putAttribute("com.lk.lktrader.variety_instrument_map", instrumentsByProduct);

			List<String> userInstruments = AppSettings.getInstance().getInstrumentCodeList();

			// A saved selection that is no longer listed is cleared to an empty string.
			if(map.get(AppSettings.getInstance().getSelectedInstrument()) == null) {
				AppSettings.getInstance().setSelectedInstrument("");
			}
			CollectionUtils.merge(userInstruments, map.keySet());
			AppSettings.getInstance().setInstrumentCodeList(userInstruments);

			// Reads back the exchange map that was just stored above.
			Map<String, List<String>> exchangeMap = (Map<String, List<String>>) ConnectionManager.getInstance()
					.getSession().getAttribute("com.lk.lktrader.exchange_instrument_map");

			// 每个交易所的合约集合
			for (String exchange : exchangeMap.keySet()) {
				List<String> userInsts = AppSettings.getInstance().getExchangeList(exchange);
				List<String> insts = exchangeMap.get(exchange);
				CollectionUtils.merge(userInsts, insts);
				AppSettings.getInstance().saveExchange(userInsts, exchange);
			}

			// 自选合约
			List<String> favInst = AppSettings.getInstance().getExchangeList("FAVLIST");
			// Favourites are trimmed to the listed codes here, but they are saved only at the end.
			favInst.retainAll(map.keySet());
			
			List<String> blackList = AppSettings.getInstance().getExchangeList("LIST_INSTRUMENT_BLACK");
			// The black and white lists are trimmed and saved only when they are not empty.
			if(blackList.size() > 0) {
				blackList.retainAll(map.keySet());
				AppSettings.getInstance().saveExchange(blackList, "LIST_INSTRUMENT_BLACK");
			}

			List<String> whiteList = AppSettings.getInstance().getExchangeList("LIST_INSTRUMENT_WHITE");

			if(whiteList.size() > 0) {
				whiteList.retainAll(map.keySet());
				AppSettings.getInstance().saveExchange(whiteList, "LIST_INSTRUMENT_WHITE");
			}

			// Example: white [A], black [C], primary [A, B, C, X], where X is unknown. Primary
			// becomes [B], white becomes [A, B] and FAVLIST becomes [A, B]; codes already in
			// FAVLIST keep their saved order. The grown white list is not saved under its own key.
			if (this.activeInstruments != null) {
				// Primary contracts that are unknown, blacklisted or already on the white list are
				// dropped before the rest join the white list.
				activeInstruments.retainAll(map.keySet());
				activeInstruments.removeAll(blackList);
				activeInstruments.removeAll(whiteList);
				if(activeInstruments.size() > 0) {
					whiteList.addAll(activeInstruments);
				}
				CollectionUtils.merge(favInst, whiteList);
			}
			// Saved whether or not primary contracts were fetched; without them, FAVLIST is only
			// trimmed.
			AppSettings.getInstance().saveExchange(favInst, "FAVLIST");
			onStepDone();
		}

		@Override
		public void onError(String reason, Exception e) {
			fail(reason, e);
		}
	}

	/**
	 * Handles the fund flow reply, which holds a table of [id, name] pairs at [2][1]. It sets the
	 * account remark to the name whose id equals the account's getMinQty(). Example: pairs [[1,
	 * "A"], [2, "B"]] with getMinQty() 2 give remark B; an id with no matching pair gives a null
	 * remark.
	 */
	private class LabelCallback extends AbstractProcessingCallback {

		public LabelCallback() {
			super("标签获取异常");
		}

		@Override
		public void processData(Response response) throws JSONException {
			JSONArray arr = new JSONArray(response.getContent());
			JSONArray array = arr.getJSONArray(2);
			array = array.getJSONArray(1);
			Map<Integer, String> tagMap = new HashMap<Integer, String>();
			for (int i = 0; i < array.length(); i++) {
				tagMap.put(((JSONArray) array.get(i)).getInt(0), ((JSONArray) array.get(i)).getString(1));
			}
			ContractInfo info = ConnectionManager.getInstance().getSession().getAccount();
			ConnectionManager.getInstance().getSession().getAccount().setRemark(tagMap.get(info.getMinQty()));
			onStepDone();
		}

		@Override
		public void onError(String reason, Exception e) {
			fail(reason, e);
		}
	}

	// 8 个初始化步骤全部完成后结束登录
	private void onStepDone() {
		// The eight steps are the run body, the five callbacks that call this directly,
		// LabelCallback after UserInfoCallback and InstrumentCallback after TradeDayCallback.
		// Because the check is ==, only the eighth call triggers abort.
		pendingCount++;

		if (pendingCount == 8) {
			abort();
		}
	}
}
