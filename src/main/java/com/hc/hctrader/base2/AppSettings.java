/*
 * Keeps the app's process-wide settings and helpers in one lazily created instance: UI metrics,
 * the active Connection, a shared progress dialog, a scheduler, activity tracking and many user
 * preferences backed by SharedPreferences. init must run first. It stores the context, registers
 * the network receiver, opens the general preference file and builds indicator display names.
 * loadAccount, called directly or through saveLoginInfo, must run before any account-scoped getter
 * or setter, because it opens the per-account preference files named after the login name and
 * copies their values into cached fields. Most setters update the cached field and commit the
 * matching preference at once, while the login setters only stage edits until a later commit on
 * the general editor. Some setters also call notifyListeners so registered pages react to changes
 * of the favourite list, K-line cycle or indicator choice.
 */
package com.hc.hctrader.base2;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.hc.hctrader.alert.AlertPlayer;
import com.hc.hctrader.alert.AlertPlayerFactory;
import com.hc.hctrader.connection.Connection;
import com.hc.hctrader.model.ConstantRepeater;
import com.hc.hctrader.model.HeartBeat;
import com.hc.hctrader.model.TradeStrategy;
import com.hc.hctrader.model.VarietyPreOrderParams;
import com.hc.hctrader.model.VarietyTradeParams;
import com.hc.hctrader.module.general.NetworkSupervisor;
import com.hc.hctrader.module.general.ProgressDialogFragment;
import com.hc.hctrader.util.AppExitHelper;
import com.lk.a.a.market.Instrument;
import com.lk.a.a.market.TradeRuleSet;
import com.lk.base.quote.Session;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class AppSettings {

	/**
	 * The single instance, created by the first getInstance call and not replaced afterwards.
	 */
	private static AppSettings setting = null;

	private Context context;
	/**
	 * Filled by addActivity and emptied by finishAllActivities; being a HashSet, adding the same
	 * activity twice keeps one entry and finishing order is not defined.
	 */
	private Set<FragmentActivity> activities = new HashSet<>();
	/**
	 * One dialog is reused across showProgress and updateProgress calls; hideProgress dismisses it
	 * and drops the reference, so the next show builds a fresh dialog.
	 */
	private ProgressDialogFragment progressDialog;
	private float scale;// UI缩放系数
	private int touchSlop;// 系统判定为滑动的最小距离
	private int tapTimeout;// 按下到判定为点击的最长时间
	/**
	 * Assigned only by setMessageHandler; error display, status, reconnect, stop and restart calls
	 * all dereference it, so it must be set before any of them run.
	 */
	private Connection connection;

	/**
	 * Confirmation switches loaded by loadAccount, defaulting to true, false and true when the
	 * account has no stored value.
	 */
	private boolean orderConfirm;
	private boolean preStrategyConfirm;
	private boolean clearConfirm;

	/**
	 * Chart line switches, each defaulting to true in loadAccount.
	 */
	private boolean positionLine;
	private boolean orderLine;
	private boolean strategyLine;

	/**
	 * Mode values read as ints in loadAccount, each defaulting to 0.
	 */
	private int marketBaseline;
	private int strategyLifeType;
	private int panelMode;
	private int positionDisplayMode;
	private int quickTradePanel;

	/**
	 * Chart settings cached from the account file; loadAccount defaults the cycle to 1, the custom
	 * cycle to 0 and the zoom level to 4.
	 */
	private boolean timeChartScrollbar;
	private int klineZoomLevel;
	private String klineMa;
	private String klineVolumeMa;
	private boolean klineMaShow;
	private boolean klineIndicatorShow;
	private int klineCycle;
	private int customKlineCycle;


	/**
	 * Cached copy of the account's flash trade switch, default false.
	 */
	private boolean flashTradeEnabled;

	/**
	 * Held in memory only; nothing here writes it to preferences.
	 */
	private String pendingSession;
	/**
	 * In-memory flags and the activity that replaceActivity and setFinishRequested manage
	 * together.
	 */
	private boolean startupFlag;
	private Activity currentActivity;
	private boolean finishRequested;
	private String selectedInstrument;// 入场中应该选择的合约
	private String indicatorType;
	private String defaultIndicator;
	private String charsetName = "utf-8";
	/**
	 * Held in memory only through their getters and setters; not persisted.
	 */
	private int pendingIntA, pendingIntB;

	/**
	 * Shared by every account and opened in init; the single editor lives as long as the instance,
	 * so puts staged by the login setters stay pending until something commits this editor.
	 */
	private SharedPreferences generalPreferences;
	private SharedPreferences.Editor generalEditor;

	/**
	 * Per-account files opened in loadAccount; each file name is the login name, alone or followed
	 * by a fixed suffix, so switching name switches every file.
	 */
	private SharedPreferences accountPreferences;
	private SharedPreferences.Editor accountEditor;
	private SharedPreferences preStrategyPreferences;
	private SharedPreferences.Editor preStrategyEditor;
	private SharedPreferences instrumentParamsPreferences;
	private SharedPreferences.Editor instrumentParamsEditor;
	private SharedPreferences instrumentVolumePreferences;
	private SharedPreferences.Editor instrumentVolumeEditor;

	private SharedPreferences flashTradeParamsPreferences;// 闪电交易的合约交易参数
	private SharedPreferences.Editor flashTradeParamsEditor;
	private SharedPreferences flashTradePricePreferences;// 闪电交易的合约选中的报价类型
	private SharedPreferences.Editor flashTradePriceEditor;

	/**
	 * Set by setOnline and cleared by disconnect; nothing else here changes it.
	 */
	private boolean online;
	private boolean passwordOption;
	private boolean usernameOption;// 用户名选择

	private boolean firmPasswordOption;
	private boolean firmUsernameOption;// 期货公司用户名选择

	/**
	 * Preference key in the account file for the screen rotation switch.
	 */
	private final String screenRotateKey = "com.hc.hctrader.core.AppConfiguration.isScreenRotateEnable";

	/**
	 * One map per change type, keyed by page id; the weak keys let an entry disappear once nothing
	 * else holds the page id string, and registering the same page id again replaces the earlier
	 * listener.
	 */
	private Map<ChangeType, WeakHashMap<String, ChangeListener>> listeners = new HashMap<>();

	/**
	 * Display names keyed by indicator id, filled in init and used as defaults by loadAccount and
	 * getIndicator.
	 */
	private final Map<String, String> indicatorNames = new HashMap<>();
	/**
	 * Four shared worker threads back scheduleRepeating, scheduleDelayed and execute, so scheduled
	 * work never runs on the UI thread.
	 */
	private ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(4);
	/**
	 * Separate from the activities set; addActivity, removeActivity and finishAllActivities do not
	 * touch it.
	 */
	private List<FragmentActivity> activityList = new ArrayList<>();
	/**
	 * Cached copies of the two account flags, loaded and written back in loadAccount.
	 */
	private boolean bullTradeVolumeEnable, bearTradeVolumeEnable;
	private ConstantRepeater repeater = new ConstantRepeater();
	private HeartBeat heartBeat = new HeartBeat();
	/**
	 * The first player is built lazily from the stored feedback mode and rebuilt by
	 * setOrderFeedback; the second is always built with mode 2.
	 */
	private AlertPlayer feedbackHandler, secondFeedbackHandler;// 反馈单例
	/**
	 * Broadcast receiver registered for connectivity changes in init.
	 */
	private NetworkSupervisor networkSupervisor = new NetworkSupervisor();

	/**
	 * Private so getInstance is the only way to obtain the object.
	 */
	private AppSettings() {
	}

	/**
	 * The outer null check skips locking once the instance exists; the inner check under the class
	 * lock stops two threads that both saw null from each creating an instance.
	 */
	public static AppSettings getInstance() {
		if (null == setting) {
			synchronized (AppSettings.class) {
				if (null == setting) {
					setting = new AppSettings();
				}
			}
		}
		return setting;
	}

	public Context getContext() {
		return this.context;
	}

	public Set<FragmentActivity> getActivities() {
		return this.activities;
	}
	public HeartBeat getHeartBeat() {
		return this.heartBeat;
	}

	public ConstantRepeater getRepeater() {
		return this.repeater;
	}

	/**
	 * Passes the exception first and the message second to the connection's error handler.
	 */
	public void showError(String msg, Exception e) {// 通信错误、接口错误等
		connection.onError(e, msg);
	}

	/**
	 * Turns the connection's automatic reconnect on or off.
	 */
	public void notifyConnection(boolean param) {
		connection.setAutoReconnect(param);
	}

	/**
	 * Resolves the resource through the stored context, so init must have run.
	 */
	public void showErrorRes(@NonNull @StringRes int msgResID, Exception e) {// 通信错误、接口错误等
		showError(context.getString(msgResID), e);
	}

	/**
	 * Reports a plain message through the same error path, with no exception attached.
	 */
	public void showMessage(String msg) {// 通信错误、接口错误等
		connection.onError(null, msg);
	}

	public boolean isNetworkReady() {
		return connection.isConnected();
	}

	/**
	 * Stops the connection; requires setMessageHandler to have run.
	 */
	public void release() {
		connection.onStop();
	}

	/**
	 * Only acts while marked online: it asks the connection to check itself, if one is set, then
	 * marks offline. A second call while offline does nothing.
	 */
	public void disconnect() {
		if (isOnline()) {
			if (connection != null) {
				connection.checkConnection();
			}
			setOnline(false);
		}
	}

	public void notifyStatus(int state) {
		connection.setStatus(state);
	}

	/**
	 * A null message keeps whatever text the dialog already had; a null activity updates the
	 * message but shows nothing.
	 */
	public void showProgress(final String msg, FragmentActivity activity) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialogFragment();
		}
		if (msg != null) {
			progressDialog.setMessage(msg);
		}
		if (activity != null) {
			progressDialog.show(activity.getSupportFragmentManager(), null);
		}
	}

	/**
	 * Same as the activity variant but always shows, so the fragment manager must not be null.
	 */
	public void showProgress(final String msg, FragmentManager fm) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialogFragment();
		}
		if (msg != null) {
			progressDialog.setMessage(msg);
		}
		progressDialog.show(fm, null);
	}

	/**
	 * If no dialog exists yet, one is created but not shown, so a later showProgress displays this
	 * message.
	 */
	public void updateProgress(final String msg) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialogFragment();
		}
		progressDialog.setMessage(msg);
	}

	/**
	 * Dropping the reference after dismissing makes the next show call start from a new dialog
	 * rather than a dismissed one.
	 */
	public void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Must be the first call on the instance: every preference getter, resource lookup and
	 * loadAccount relies on the context and general preferences set here.
	 */
	public void init(Context context) {
		this.context = context;
		// Lets the network supervisor receive every connectivity change broadcast for the life of
		// the stored context.
		context.registerReceiver(networkSupervisor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		generalPreferences = this.context.getSharedPreferences("lktrader_general_preference", Context.MODE_PRIVATE);
		generalEditor = generalPreferences.edit();

		// Copies the saved login values back through the singleton's setters; each setter
		// re-stages the same value on generalEditor without committing, and the option setters
		// also refresh the cached boolean fields, so missing keys give empty names and false
		// options.
		AppSettings.getInstance().setLastLoginName(generalPreferences.getString("com.lk.lktrader.general.last_login_name", ""));
		AppSettings.getInstance().setLastLoginNameFirm(generalPreferences.getString("com.lk.lktrader.general.last_login_name_firm", ""));
		AppSettings.getInstance().setUsernameOption(generalPreferences.getBoolean("com.lk.lktrader.general.username_option", false));
		AppSettings.getInstance().setFirmUsernameOption(generalPreferences.getBoolean("com.lk.lktrader.general.username_option_firm", false));
		AppSettings.getInstance().setLastLoginPassword(generalPreferences.getString("com.lk.lktrader.general.last_login_password", ""));
		AppSettings.getInstance().setLastLoginPasswordFirm(generalPreferences.getString("com.lk.lktrader.general.last_login_password_firm", ""));
		AppSettings.getInstance().setPasswordOption(generalPreferences.getBoolean("com.lk.lktrader.general.password_option", false));
		AppSettings.getInstance().setFirmPasswordOption(generalPreferences.getBoolean("com.lk.lktrader.general.password_option_firm", false));

		// Seeds the default display names that loadAccount and getIndicator use when an account
		// has no stored value.
		indicatorNames.put("INDICATOR_TYPE_DEF", this.context.getString(R.string.INDICATOR_TYPE_DEF));
		indicatorNames.put("KLINE_MA", this.context.getString(R.string.KLINE_MA));
		indicatorNames.put("VOLUME_MA", this.context.getString(R.string.VOLUME_MA));
		// 基于ALL产生显示名
		String s = this.context.getString(R.string.INDICATOR_TYPE_ALL);
		// Each comma-separated entry is trimmed and cut at the first underscore; for an entry such
		// as " MACD_1 " the key becomes "MACD", which is also taken as the name of a string
		// resource.
		String[] ss = s.split(",");
		for (int i = 0; i < ss.length; i++) {
			String indicatorType = ss[i].trim().split("_")[0].trim();
			// The key doubles as a resource name, so every prefix in the list needs a string
			// resource of that name; getIdentifier returns 0 for a missing one and getString then
			// throws.
			indicatorNames.put(indicatorType, getResourceString(indicatorType));
		}

	}

	/**
	 * Looks a string resource up by its name in this app's package at run time.
	 */
	public String getResourceString(String resourceIdName) {
		return this.context.getString(this.context.getResources().getIdentifier(resourceIdName, "string", this.context.getPackageName()));
	}

	/**
	 * A firm value of 1 writes the firm name, password and option slots; any other value writes
	 * the regular ones. The Short is unboxed, so it must not be null.
	 */
	public void saveLoginInfo(Short firm, String lastLoginName, String lastLoginPassword, boolean usernameOption, boolean passwordOption) {
		if (1 == firm.shortValue()) {
			AppSettings.getInstance().setLastLoginNameFirm(lastLoginName);
			AppSettings.getInstance().setFirmUsernameOption(usernameOption);
			AppSettings.getInstance().setLastLoginPasswordFirm(lastLoginPassword);
			AppSettings.getInstance().setFirmPasswordOption(passwordOption);
		} else {
			AppSettings.getInstance().setLastLoginName(lastLoginName);
			AppSettings.getInstance().setUsernameOption(usernameOption);
			AppSettings.getInstance().setLastLoginPassword(lastLoginPassword);
			AppSettings.getInstance().setPasswordOption(passwordOption);
		}
		// Commits every edit pending on generalEditor, including those staged by init and by other
		// uncommitted login setters.
		generalEditor.commit();
		// Both branches open the account files under the same login name, so the per-account data
		// is not split by the firm flag.
		loadAccount(lastLoginName);
	}

	/**
	 * Rebinds every account-scoped preference file and editor, then refreshes the cached fields;
	 * must run before any account getter or setter, which would otherwise dereference null
	 * preferences.
	 */
	public void loadAccount(String name) {
		accountPreferences = this.context.getSharedPreferences(name, Context.MODE_PRIVATE);
		accountEditor = accountPreferences.edit();

		// File names are the login name plus a suffix; for name "abc" this opens
		// "abccom.lk.lktrader.instrument_params".
		instrumentParamsPreferences = this.context.getSharedPreferences(name + "com.lk.lktrader.instrument_params", Context.MODE_PRIVATE);
		instrumentParamsEditor = instrumentParamsPreferences.edit();

		behaviorInfoPreferences = this.context.getSharedPreferences(name + "om.lk.lktrader.user_behavior_controlinfo", Context.MODE_PRIVATE);
		behaviorInfoEditor = behaviorInfoPreferences.edit();

		behaviorDatePreferences = this.context.getSharedPreferences(name + "om.lk.lktrader.user_behavior_controldate", Context.MODE_PRIVATE);
		behaviorDateEditor = behaviorDatePreferences.edit();

		preStrategyPreferences = context.getSharedPreferences(name + "com.lk.lktrader.instrument.pre.strategy", Context.MODE_PRIVATE);
		preStrategyEditor = preStrategyPreferences.edit();

		instrumentVolumePreferences = context.getSharedPreferences(name + "com.lk.lktrader.instrument_volume", Context.MODE_PRIVATE);
		instrumentVolumeEditor = instrumentVolumePreferences.edit();

		flashTradeParamsPreferences = context.getSharedPreferences(name + "com.lk.lktrader.instrument_flash_trade_params", Context.MODE_PRIVATE);
		flashTradeParamsEditor = flashTradeParamsPreferences.edit();
		flashTradePricePreferences = context.getSharedPreferences(name + "com.lk.lktrader.instrument_flash_trade_price_type", Context.MODE_PRIVATE);
		flashTradePriceEditor = flashTradePricePreferences.edit();

		// Each cached field takes its stored value or the default given here, so a new account
		// starts with these defaults.
		selectedInstrument = accountPreferences.getString("com.lk.lktrader.instrument_selected", "");
		orderConfirm = accountPreferences.getBoolean("com.lk.lktrader.general.order_confirm", true);
		preStrategyConfirm = accountPreferences.getBoolean("com.lk.lktrader.general.pre_strategy_confirm", false);
		clearConfirm = accountPreferences.getBoolean("com.lk.lktrader.general.clear_confirm", true);
		marketBaseline = accountPreferences.getInt("com.lk.lktrader.general.market_baseline", 0);
		strategyLifeType = accountPreferences.getInt("com.lk.lktrader.general.strategy_life_type", 0);
		panelMode = accountPreferences.getInt("com.lk.lktrader.general.panel_mode", 0);
		positionDisplayMode = accountPreferences.getInt("com.lk.lktrader.general.position_display_mode", 0);
		quickTradePanel = accountPreferences.getInt("com.lk.lktrader.general.quick_trade_panel", 0);

		flashTradeEnabled = accountPreferences.getBoolean("com.lk.lktrader.user_flash_trade_enabled", false);

		// These setters also write the value back and commit, so they must stay after
		// accountEditor is assigned above.
		setBullTradeVolumeEnable(accountPreferences.getBoolean("com.lk.lktrader.user_action_bull_trade_volume_enable", false));
		setBearTradeVolumeEnable(accountPreferences.getBoolean("com.lk.lktrader.user_action_bear_trade_volume_enable", false));

		positionLine = accountPreferences.getBoolean("com.hc.hctrader_module_position_line", true);
		orderLine = accountPreferences.getBoolean("com.hc.hctrader_module_order_line", true);
		// Goes through the setter too, rewriting and committing the loaded value.
		setStrategyLine(accountPreferences.getBoolean("com.hc.hctrader_module_strategy_line", true));

		timeChartScrollbar = accountPreferences.getBoolean("com.hc.hctrader.module.market.TimeChartSettingFragment.SCROLLBAR", true);
		klineCycle = accountPreferences.getInt("com.lk.kline.cycle", 1);
		customKlineCycle = accountPreferences.getInt("com.lk.kline.custom_cycle", 0);
		// The default comes from indicatorNames, so init must have filled it; a stored value then
		// overrides it.
		indicatorType = indicatorNames.get("INDICATOR_TYPE_DEF");
		indicatorType = accountPreferences.getString("INDICATOR_TYPE", indicatorType);
		defaultIndicator = accountPreferences.getString("com.lk.kline.default_indicator", "MACD");
		klineMa = accountPreferences.getString("com.lk.kline.ma", indicatorNames.get("KLINE_MA"));
		klineVolumeMa = accountPreferences.getString("com.lk.kline.volume_ma", indicatorNames.get("VOLUME_MA"));
		klineZoomLevel = accountPreferences.getInt("com.lk.kline.zoom_level", 4);
		klineMaShow = accountPreferences.getBoolean("com.lk.kline.ma_show", true);
		klineIndicatorShow = accountPreferences.getBoolean("com.lk.kline.indicator_show", true);

		// Read last; its field is declared further down the class.
		assistTouchMode = accountPreferences.getInt("com.hc.hctrader.module.market.AssistTouchFragment", 0);
	}

	/**
	 * Commits any staged account edits; most account setters already commit on their own.
	 */
	public void saveAccount() {
		accountEditor.commit();
	}

	public void addActivity(FragmentActivity act) {
		activities.add(act);
	}

	public void removeActivity(FragmentActivity act) {
		activities.remove(act);
	}

	/**
	 * Finishes every tracked activity, then empties the set so later calls start from nothing.
	 */
	public void finishAllActivities() {
		for (FragmentActivity act : activities) {
			act.finish();
		}
		activities.clear();
	}

	public float getScale() {
		return this.scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public int getTouchSlop() {
		return this.touchSlop;
	}

	public void setTouchSlop(int touchSlop) {
		this.touchSlop = touchSlop;
	}

	public int getTapTimeout() {
		return this.tapTimeout;
	}

	public void setTapTimeout(int tapTimeout) {
		this.tapTimeout = tapTimeout;
	}

	/**
	 * Hands the context to the connection; requires setMessageHandler first.
	 */
	public void attachContext(Context c) {
		connection.setContext(c);
	}

	public void setMessageHandler(Connection handler) {
		this.connection = handler;
	}

	// 委托确认开关
	public boolean getOrderConfirm() {
		return orderConfirm;
	}

	/**
	 * Like most account setters, updates the cached field, stages the key and commits at once.
	 */
	public void setOrderConfirm(boolean orderConfirm) {
		this.orderConfirm = orderConfirm;
		accountEditor.putBoolean("com.lk.lktrader.general.order_confirm", orderConfirm);
		accountEditor.commit();
	}

	// 平仓委托开关
	public boolean getClearConfirm() {
		return clearConfirm;
	}

	public void setClearConfirm(boolean clearConfirm) {
		this.clearConfirm = clearConfirm;
		accountEditor.putBoolean("com.lk.lktrader.general.clear_confirm", clearConfirm);
		accountEditor.commit();
	}

	// 持仓线开关
	public boolean getPositionLine() {
		return positionLine;
	}

	public void setPositionLine(boolean positionLineShow) {
		this.positionLine = positionLineShow;
		accountEditor.putBoolean("com.hc.hctrader_module_position_line", positionLine);
		accountEditor.commit();
	}

	// 基准价
	public int getMarketBaseline() {
		return marketBaseline;
	}

	public void setMarketBaseline(int marketBaseline) {
		this.marketBaseline = marketBaseline;
		accountEditor.putInt("com.lk.lktrader.general.market_baseline", marketBaseline);
		accountEditor.commit();
	}

	// 策略单生命类型
	public int getStrategyLifeType() {
		return strategyLifeType;
	}

	public void setStrategyLifeType(int strategyLifeType) {
		this.strategyLifeType = strategyLifeType;
		accountEditor.putInt("com.lk.lktrader.general.strategy_life_type", strategyLifeType);
		accountEditor.commit();
	}

	public int getPanelMode() {
		return panelMode;
	}

	public void setPanelMode(int v) {
		this.panelMode = v;
		accountEditor.putInt("com.lk.lktrader.general.panel_mode", v);
		accountEditor.commit();
	}

	// 快捷开关
	public int getQuickTradePanel() {
		return quickTradePanel;
	}

	public void setQuickTradePanel(int v) {
		this.quickTradePanel = v;
		accountEditor.putInt("com.lk.lktrader.general.quick_trade_panel", v);
		accountEditor.commit();
	}

	// 委托反馈方式
	public int getOrderFeedback() {
		// Read straight from the account file on every call; there is no cached field for this
		// setting.
		return accountPreferences.getInt("com.lk.lktrader.general.order_feedback", 0);
	}

	public void setOrderFeedback(int v) {
		accountEditor.putInt("com.lk.lktrader.general.order_feedback", v);
		accountEditor.commit();
		// Rebuilds the player after the commit so the next getFeedbackHandler uses the new mode.
		feedbackHandler = AlertPlayerFactory.create(context, getOrderFeedback());
	}

	// 我的财富持仓显示方式
	public int getPositionDisplayMode() {
		return positionDisplayMode;
	}

	public void setPositionDisplayMode(int mode) {
		this.positionDisplayMode = mode;
		accountEditor.putInt("com.lk.lktrader.general.position_display_mode", positionDisplayMode);
		accountEditor.commit();
	}

	/**
	 * Joins entries with a trailing comma, so ["A","B"] is stored as "A,B," and an empty list as
	 * an empty string. Only the favourite list notifies listeners.
	 */
	public void saveExchange(List<String> list, String exchange) {
		String s = "";
		Iterator<String> i = list.iterator();
		while (i.hasNext()) {
			s += i.next() + ",";
		}
		accountEditor.putString("com.lk.lktrader.general.exchange." + exchange, s);
		accountEditor.commit();
		if ("FAVLIST".equals(exchange)) {
			notifyListeners(ChangeType.favlist);
		}
	}

	/**
	 * String.split drops trailing empty strings, so "A,B," yields [A, B]; an empty or missing
	 * value yields an empty list. Entries themselves must not contain commas.
	 */
	public List<String> getExchangeList(String exchange) {
		List<String> list = new ArrayList<>();
		String ss = accountPreferences.getString("com.lk.lktrader.general.exchange." + exchange, "");
		if (ss.length() > 0) {
			String[] arr = ss.split(",");
			for (int i = 0; i < arr.length; i++) {
				list.add(arr[i]);
			}
		}
		return list;
	}

	/**
	 * Removing a favourite also adds the code to the black list and takes it off the white list;
	 * adding one puts it first in the favourites and white list and takes it off the black list.
	 */
	public void toggleFavorite(String code) {
		List<String> favList = getExchangeList("FAVLIST");
		List<String> handsOffList = getExchangeList("LIST_INSTRUMENT_BLACK");
		List<String> handsOnList = getExchangeList("LIST_INSTRUMENT_WHITE");

		// 关于合约当前自选删或加，对免5、选约状态处理

		if (favList.contains(code)) {// 删
			favList.remove(code);
			if (!handsOffList.contains(code)) {
				handsOffList.add(code);
			}
			if (!(!handsOnList.contains(code))) {
				handsOnList.remove(code);
			}
		} else {
			favList.add(0, code);
			if (handsOffList.contains(code)) {
				handsOffList.remove(code);
			}
			if (!handsOnList.contains(code)) {
				handsOnList.add(0, code);
			}
		}
		// Saved in this order, so when the favourite save notifies listeners the white list is
		// already stored but the black list is not yet.
		saveExchange(handsOnList, "LIST_INSTRUMENT_WHITE");
		saveExchange(favList, "FAVLIST");
		saveExchange(handsOffList, "LIST_INSTRUMENT_BLACK");
	}

	/**
	 * Same comma format as getExchangeList, under a single fixed key.
	 */
	public List<String> getInstrumentCodeList() {
		List<String> list = new ArrayList<>();
		String ss = accountPreferences.getString("com.lk.lktrader.instrument_code_list", "");
		if (ss.length() > 0) {
			String[] array = ss.split(",");
			for (int i = 0; i < array.length; i++) {
				list.add(array[i]);

			}
		}
		return list;
	}

	/**
	 * Writes the comma-joined list with a trailing comma, matching what getInstrumentCodeList
	 * splits.
	 */
	public void setInstrumentCodeList(List<String> list) {
		String s = "";
		Iterator<String> i = list.iterator();
		while (i.hasNext()) {
			s += i.next() + ",";
		}
		accountEditor.putString("com.lk.lktrader.instrument_code_list", s);
		accountEditor.commit();
	}

	/**
	 * Codes the instrument cache cannot resolve are skipped, so the result can be shorter than the
	 * stored list.
	 */
	public List<Instrument> getExchangeInstruments(String exchange) {
		List<Instrument> list = new ArrayList<>();
		String codeString = accountPreferences.getString("com.lk.lktrader.general.exchange." + exchange, "");
		if (codeString.length() > 0) {
			String[] array = codeString.split(",");
			for (int i = 0; i < array.length; i++) {
				Instrument code = InstrumentCache.getInstrumentByCode(array[i]);
				if (code != null) {
					list.add(code);
				}
			}
		}
		return list;
	}

	// Login Info
	public String getLastLoginName() {
		// Reads the committed file, so a name staged by setLastLoginName is not returned until the
		// general editor is committed; null when never stored.
		return generalPreferences.getString("com.lk.lktrader.general.last_login_name", null);
	}


	/**
	 * Only stages the value; saveLoginInfo or another commit on generalEditor writes it.
	 */
	public void setLastLoginName(String name) {
		generalEditor.putString("com.lk.lktrader.general.last_login_name", name);
	}

	public String getLastLoginNameFirm() {
		return generalPreferences.getString("com.lk.lktrader.general.last_login_name_firm", null);
	}

	public void setLastLoginNameFirm(String name) {
		generalEditor.putString("com.lk.lktrader.general.last_login_name_firm", name);
	}

	public String getLastLoginPassword() {
		return generalPreferences.getString("com.lk.lktrader.general.last_login_password", null);
	}

	public void setLastLoginPassword(String password) {
		generalEditor.putString("com.lk.lktrader.general.last_login_password", password);
	}

	public String getLastLoginPasswordFirm() {
		return generalPreferences.getString("com.lk.lktrader.general.last_login_password_firm", null);
	}

	public void setLastLoginPasswordFirm(String passwordFirm) {
		generalEditor.putString("com.lk.lktrader.general.last_login_password_firm", passwordFirm);
	}

	/**
	 * Returns the cached field, which init and saveLoginInfo refresh.
	 */
	public boolean getPasswordOption() {
		return passwordOption;
	}

	public void setPasswordOption(boolean passwordOption) {
		this.passwordOption = passwordOption;
		generalEditor.putBoolean("com.lk.lktrader.general.password_option", passwordOption);
	}

	/**
	 * Writes false under the given key and commits, which also flushes any other pending general
	 * edits.
	 */
	public void resetBooleanOption(String s) {
		generalEditor.putBoolean(s, false);
		generalEditor.commit();
	}

	/**
	 * Keys never written read as true, so options start enabled until resetBooleanOption is
	 * called.
	 */
	public boolean getOptionEnabled(String s) {
		return generalPreferences.getBoolean(s, true);
	}

	public boolean getUsernameOption() {
		return usernameOption;
	}

	public void setUsernameOption(boolean usernameOption) {
		this.usernameOption = usernameOption;
		generalEditor.putBoolean("com.lk.lktrader.general.username_option", usernameOption);
	}

	public int getKlineCycle() {
		return klineCycle;
	}

	/**
	 * Writes and notifies only when the value changes, so repeating the current cycle triggers no
	 * listener.
	 */
	public void setKlineCycle(int klineCycle) {
		if (klineCycle != this.klineCycle) {
			this.klineCycle = klineCycle;
			accountEditor.putInt("com.lk.kline.cycle", this.klineCycle);
			accountEditor.commit();
			notifyListeners(ChangeType.kLineCycle);
		}
	}

	public String getKlineMa() {
		return klineMa;
	}

	public void setKlineMa(String klineMa) {
		this.klineMa = klineMa;
		accountEditor.putString("com.lk.kline.ma", this.klineMa);
		accountEditor.commit();
	}

	public String getKlineVolumeMa() {
		return klineVolumeMa;
	}

	public void setKlineVolumeMa(String klineVolumeMa) {
		this.klineVolumeMa = klineVolumeMa;
		accountEditor.putString("com.lk.kline.volume_ma", this.klineVolumeMa);
		accountEditor.commit();
	}

	public int getKlineZoomLevel() {
		return klineZoomLevel;
	}

	public void setKlineZoomLevel(int klineZoomLevel) {
		this.klineZoomLevel = klineZoomLevel;
		accountEditor.putInt("com.lk.kline.zoom_level", this.klineZoomLevel);
		accountEditor.commit();
	}

	public String getIndicatorType() {
		return indicatorType;
	}

	/**
	 * Compares against the current value with equals, so loadAccount must have left a non-null
	 * value; listeners run only on a real change.
	 */
	public void setIndicatorType(String indicatorType) {
		if (!this.indicatorType.equals(indicatorType)) {
			this.indicatorType = indicatorType;
			accountEditor.putString("INDICATOR_TYPE", this.indicatorType);
			accountEditor.commit();
			// 事件通知
			notifyListeners(ChangeType.klineIndicatorDisplayTypes);
		}
	}

	public String getDefaultIndicator() {
		return defaultIndicator;
	}

	/**
	 * Same change-only rule as setIndicatorType; the current value is "MACD" unless the account
	 * stored another.
	 */
	public void setDefaultIndicator(String defaultIndicator) {
		if (!this.defaultIndicator.equals(defaultIndicator)) {
			this.defaultIndicator = defaultIndicator;
			accountEditor.putString("com.lk.kline.default_indicator", this.defaultIndicator);
			accountEditor.commit();
			// 事件通知
			notifyListeners(ChangeType.klineIndicatorType);
		}
	}

	/**
	 * 
	 * @param key
	 *            条目名
	 * @return 获取key对应的指标参数
	 */
	public String getIndicator(String key) {
		// Falls back to the display name registered under the same key, e.g. the KLINE_MA entry
		// when key is "KLINE_MA".
		return accountPreferences.getString("com.lk.kline.indicator_" + key, indicatorNames.get(key));
	}

	/**
	 * 
	 * @param key
	 *            条目名
	 * @param value
	 *            条目对应的值
	 */
	public void setIndicator(String key, String value) {
		accountEditor.putString("com.lk.kline.indicator_" + key, value);
		accountEditor.commit();
	}

	public String getIndicatorDisplayName(String key) {
		return indicatorNames.get(key);
	}

	public boolean isOnline() {
		return this.online;
	}

	public void setOnline(boolean flag) {
		this.online = flag;
	}

	public String getPendingSession() {
		return this.pendingSession;
	}

	public void setPendingSession(String pendingSession) {
		this.pendingSession = pendingSession;
	}

	public boolean getKlineMaShow() {
		return klineMaShow;
	}

	public void setKlineMaShow(boolean klineMaShow) {
		this.klineMaShow = klineMaShow;
		accountEditor.putBoolean("com.lk.kline.ma_show", this.klineMaShow);
		accountEditor.commit();
	}

	public boolean getKlineIndicatorShow() {
		return klineIndicatorShow;
	}

	public void setKlineIndicatorShow(boolean klineIndicatorShow) {
		this.klineIndicatorShow = klineIndicatorShow;
		accountEditor.putBoolean("com.lk.kline.indicator_show", this.klineIndicatorShow);
		accountEditor.commit();
	}

	public boolean getFlashTradeEnabled() {
		return flashTradeEnabled;
	}

	public void setFlashTradeEnabled(boolean flashTradeEnabled) {
		this.flashTradeEnabled = flashTradeEnabled;
		accountEditor.putBoolean("com.lk.lktrader.user_flash_trade_enabled", flashTradeEnabled);
		accountEditor.commit();
	}

	/**
	 * Looks up code followed by direction, e.g. "X" and 1 give key "X1", then the per-direction
	 * default, then "0:0,1". A value "2:3,5,1" yields price type 2, tick step 3, volume 5.
	 * Unparseable numbers keep defaults 1, 0 and 0; only NumberFormatException is caught, so the
	 * value needs at least one comma.
	 */
	public VarietyTradeParams getFlashTradeParams(String code, int direction) {
		String params = flashTradeParamsPreferences.getString(code + direction,
				flashTradeParamsPreferences.getString("com.lk.lktrader.user_default_" + direction, "0:0,1"));
		int volume = 1;
		try {
			volume = Integer.parseInt(params.split(",")[1]);
		} catch (NumberFormatException e) {
		}
		String[] arr = params.split(",")[0].split(":");
		int priceType = 0;
		try {
			priceType = Integer.parseInt(arr[0]);
		} catch (NumberFormatException e) {
		}
		int tickStep = 0;
		if (arr.length == 2) {
			try {
				tickStep = Integer.parseInt(arr[1]);
			} catch (NumberFormatException e) {
			}
		}
		return new VarietyTradeParams(priceType, volume, tickStep);
	}

	/**
	 * An exact "0:0", stored or defaulted, returns null; otherwise "1:2" yields price type 1 and
	 * tick step 2, with volume always 1.
	 */
	public VarietyTradeParams getPriceTypeParams(String code, int direction) {
		String params = flashTradePricePreferences.getString(code + direction,
				flashTradePricePreferences.getString("com.lk.lktrader.user_default_" + direction, "0:0"));
		if ("0:0".equals(params)) {
			return null;
		}
		String[] arr = params.split(",")[0].split(":");
		int priceType = 0;
		try {
			priceType = Integer.parseInt(arr[0]);
		} catch (NumberFormatException e) {
		}
		int tickStep = 0;
		if (arr.length == 2) {
			try {
				tickStep = Integer.parseInt(arr[1]);
			} catch (NumberFormatException e) {
			}
		}
		return new VarietyTradeParams(priceType, 1, tickStep);
	}

	public Set<String> getPriceTypeKeys() {
		return flashTradePricePreferences.getAll().keySet();
	}

	public Set<String> getFlashTradeParamsKeys() {
		return flashTradeParamsPreferences.getAll().keySet();
	}

	public void saveFlashTradeRaw(String code, int direction, String params) {
		flashTradeParamsEditor.putString(code + direction, params);
		flashTradeParamsEditor.commit();
	}

	/**
	 * Builds "priceType:tickStep,volume" and appends ",1" when isEdge, or ",0" for direction 1;
	 * priceType 2, tick step 3, volume 5, direction 1, not edge gives "2:3,5,0".
	 * getFlashTradeParams reads only the first two fields.
	 */
	public void saveFlashTradeParams(String code, int direction, int priceType, int tickStep, int volume, boolean isEdge) {
		String s = "";
		if (isEdge) {
			s = priceType + ":" + tickStep + "," + volume + "," + 1;
		} else {
			if (direction == 1) {
				s = priceType + ":" + tickStep + "," + volume + "," + 0;
			} else {
				s = priceType + ":" + tickStep + "," + volume;
			}
		}

		flashTradeParamsEditor.putString(code + direction, s);
		flashTradeParamsEditor.commit();
	}

	public void saveFlashTradePriceType(String code, int direction, String value) {
		flashTradePriceEditor.putString(code + direction, value);
		flashTradePriceEditor.commit();
	}

	/**
	 * Checks for a key equal to the code exactly as given.
	 */
	public boolean hasFlashTradeParams(String code) {
		return flashTradeParamsPreferences.contains(code);
	}

	public void removeFlashTradeParams(String code, int direction) {
		flashTradeParamsEditor.remove(code + direction);
		flashTradeParamsEditor.commit();
	}

	/**
	 * Removes every stored price type of the current account.
	 */
	public void clearFlashTradePriceTypes() {
		flashTradePriceEditor.clear();
		flashTradePriceEditor.commit();
	}

	public String getInstrumentTypeAll() {
		return context.getString(R.string.INDICATOR_TYPE_ALL);
	}

	/*************************************** 通用定时器 ************************************************/
	public ScheduledFuture<?> scheduleRepeating(Runnable r, long delay, long period) {
		return scheduler.scheduleWithFixedDelay(r, delay, period, TimeUnit.MILLISECONDS);
	}

	public ScheduledFuture<?> scheduleDelayed(Runnable r, long delay) {
		return scheduler.schedule(r, delay, TimeUnit.MILLISECONDS);
	}

	public ScheduledFuture<?> scheduleDelayed(Runnable r, long delay, TimeUnit timeUnit) {
		return scheduler.schedule(r, delay, timeUnit);
	}

	public void execute(Runnable r) {
		scheduler.execute(r);
	}

	public String getSelectedInstrument() {
		return selectedInstrument;
	}

	public void setSelectedInstrument(String selectedInstrument) {
		this.selectedInstrument = selectedInstrument;
		accountEditor.putString("com.lk.lktrader.instrument_selected", selectedInstrument);
		accountEditor.commit();
	}

	/**
	 * Keys are code, underscore, key, e.g. "X_2". Key 1 falls back to "0:0,1", giving type 0,
	 * level 0, volume 1; other keys with nothing stored return null.
	 */
	public VarietyTradeParams getInstrumentParams(String code, int key) {
		String ss = null;
		if (key == 1) {
			ss = instrumentParamsPreferences.getString(code + "_" + key, "0:0,1");
		} else {
			ss = instrumentParamsPreferences.getString(code + "_" + key, null);
		}
		if (ss == null) {
			return null;
		}
		int volume = 1;
		try {
			volume = Integer.parseInt(ss.split(",")[1]);
		} catch (NumberFormatException e) {
		}
		String[] array = ss.split(",")[0].split(":");
		int priceType = 0;
		try {
			priceType = Integer.parseInt(array[0]);
		} catch (NumberFormatException e) {
		}
		int priceLevel = 0;
		if (array.length == 2) {
			try {
				priceLevel = Integer.parseInt(array[1]);
			} catch (NumberFormatException e) {
			}
		}
		return new VarietyTradeParams(priceType, volume, priceLevel);
	}

	/**
	 * Stored as "priceType:priceLevel,volume,sign", e.g. "1:0,3,1"; getInstrumentParams ignores
	 * the sign field.
	 */
	public void saveInstrumentParams(String code, int key, VarietyTradeParams params, int sign) {
		String s = params.getPriceType() + ":" + params.getPriceLevel() + "," + params.getVolume() + "," + sign;
		instrumentParamsEditor.putString(code + "_" + key, s);
		instrumentParamsEditor.commit();
	}

	/**
	 * Stored as "a,b" under code, underscore, key; getInstrumentVolume returns only the first
	 * number.
	 */
	public void saveInstrumentVolume(String code, int key, int valuea, int valueb) {
		String volume = valuea + "," + valueb;
		instrumentVolumeEditor.putString(code + "_" + key, volume);
		instrumentVolumeEditor.commit();
	}

	// 检测session可用性
	public Session checkSession(Context ctx) {
		Session session = ConnectionManager.getInstance().getSession();
		boolean context = ctx != null;
		boolean condition1 = session == null;
		int condition2 = context & condition1 ? 1 : 0;
		if (condition2 != 0) {
			// 无Session时退出应用
			AppExitHelper.prepareExit(ctx);
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
		return session;
	}

	/**
	 * Key 1 defaults to "1,1", returning 1; other keys with nothing stored return -1. The first
	 * field is parsed without a catch, so a non-numeric value throws.
	 */
	public int getInstrumentVolume(String code, int key) {
		String ss = null;
		if (key == 1) {
			ss = instrumentVolumePreferences.getString(code + "_" + key, "1,1");
		} else {
			ss = instrumentVolumePreferences.getString(code + "_" + key, null);
		}
		if (ss == null) {
			return -1;
		}
		return Integer.valueOf(ss.split(",")[0]);
	}

	public String getInstrumentVolumeString(String key) {
		return instrumentVolumePreferences.getString(key, "1,1");
	}

	public boolean hasInstrumentVolume(String key) {
		return instrumentVolumePreferences.contains(key);
	}

	/**
	 * Pre-strategy keys are the instrument strings passed to savePreStrategy.
	 */
	public boolean hasPreStrategy(String key) {
		return preStrategyPreferences.contains(key);
	}

	public Set<String> getInstrumentVolumeKeys() {
		return instrumentVolumePreferences.getAll().keySet();
	}

	public void removeInstrumentVolume(String key) {
		instrumentVolumeEditor.remove(key);
		instrumentVolumeEditor.commit();
	}

	public void clearInstrumentVolumes() {
		instrumentVolumeEditor.clear();
		instrumentVolumeEditor.commit();
	}

	public void clearPreStrategies() {
		preStrategyEditor.clear();
		preStrategyEditor.commit();
	}

	public int getCustomKlineCycle() {
		return customKlineCycle;
	}

	/**
	 * Accepts 1 through 99999; 0 or 100000 throws a plain Exception and leaves the stored cycle
	 * unchanged.
	 */
	public void setCustomKlineCycle(int customKlineCycle) throws Exception {
		if (customKlineCycle > 0 && customKlineCycle < 100000) {
			this.customKlineCycle = customKlineCycle;
			accountEditor.putInt("com.lk.kline.custom_cycle", this.customKlineCycle);
			accountEditor.commit();
		} else {
			throw new Exception();
		}
	}

	public int getPendingIntA() {
		return pendingIntA;
	}

	public void setPendingIntA(int pendingIntA) {
		this.pendingIntA = pendingIntA;
	}

	public int getPendingIntB() {
		return pendingIntB;
	}

	public void setPendingIntB(int pendingIntB) {
		this.pendingIntB = pendingIntB;
	}

	// 分时图滚动条
	public boolean getTimeChartScrollbar() {

		return timeChartScrollbar;
	}

	public void setTimeChartScrollbar(boolean timeChartScrollbar) {
		this.timeChartScrollbar = timeChartScrollbar;
		accountEditor.putBoolean("com.hc.hctrader.module.market.TimeChartSettingFragment.SCROLLBAR", this.timeChartScrollbar);
		accountEditor.commit();
	}

	/**
	 * Each key gets its own entry; null when none was saved.
	 */
	public String getTimePoint(String key) {

		return accountPreferences.getString("com.hc.hctrader.module.market.TimeChartSettingFragment.TIMEPOINT" + key, null);
	}

	public void setTimePoint(String key, String timePoint) {
		accountEditor.putString("com.hc.hctrader.module.market.TimeChartSettingFragment.TIMEPOINT" + key, timePoint);
		accountEditor.commit();
	}

	// 快捷报价
	private int assistTouchMode;

	/**
	 * Cached from the account file in loadAccount, default 0.
	 */
	public int getAssistTouchMode() {
		return assistTouchMode;
	}

	public void setAssistTouchMode(int assistTouchMode) {
		this.assistTouchMode = assistTouchMode;
		accountEditor.putInt("com.hc.hctrader.module.market.AssistTouchFragment", this.assistTouchMode);
		accountEditor.commit();
	}

	/**
	 * 保存预埋委托的参数
	 * 
	 * @param code
	 * @param params
	 *            预埋委托参数
	 */
	public void savePreOrderParams(String code, VarietyPreOrderParams params) {
		// key是产品代码
		Instrument ins = InstrumentCache.getInstrumentByCode(code);
		// Keyed by product code, so every instrument of the same product shares one setting; an
		// unknown code saves nothing.
		if (ins != null) {
			String key = "com.lk.lktrader.instrument.pre_order_pamrams_" + ins.getProductCode();
			// Stored as "execute:trigger:amount", the same order getPreOrderParams splits it in.
			accountEditor.putString(key, params.getExecuteCondition() + ":" + params.getTriggerCondition() + ":" + params.getAmount());
			accountEditor.commit();
		}
	}

	/**
	 * 根据合约号，查询合约对应配置的预埋委托参数
	 * 
	 * @param code
	 *            合约号
	 * @return 保存的参数
	 */
	public VarietyPreOrderParams getPreOrderParams(String code) {
		Instrument ins = InstrumentCache.getInstrumentByCode(code);
		if (ins == null) {
			return null;
		}
		// Defaults to "0:0:1"; values are parsed without a catch, so a malformed entry throws.
		String params = accountPreferences.getString("com.lk.lktrader.instrument.pre_order_pamrams_" + ins.getProductCode(), "0:0:1");
		String[] array = params.split(":");
		return new VarietyPreOrderParams(Integer.valueOf(array[0]), Integer.valueOf(array[1]), Integer.valueOf(array[2]));
	}

	/**
	 * Per-product switch; an unknown code reads as false.
	 */
	public boolean getStrategySwitch(String code) {
		Instrument instrument = InstrumentCache.getInstrumentByCode(code);
		if (instrument != null) {
			return accountPreferences.getBoolean("com.lk.lktrader.strategy_switch" + instrument.getProductCode(), false);
		}
		return false;
	}

	public void setStrategySwitch(String code, boolean isOn) {
		Instrument instrument = InstrumentCache.getInstrumentByCode(code);
		if (instrument != null) {
			accountEditor.putBoolean("com.lk.lktrader.strategy_switch" + instrument.getProductCode(), isOn);
			accountEditor.commit();
		}
	}

	/**
	 * Per-product flag; an unknown code is ignored rather than stored.
	 */
	public void setFloatingByMarket(String code, boolean isOn) {
		Instrument instrument = InstrumentCache.getInstrumentByCode(code);
		if (instrument != null) {
			accountEditor.putBoolean("com.lk.lktrader.is_floating_by_market" + instrument.getProductCode(), isOn);
			accountEditor.commit();
		}
	}

	public boolean getFloatingByMarket(String code) {
		Instrument instrument = InstrumentCache.getInstrumentByCode(code);
		if (instrument != null) {
			return accountPreferences.getBoolean("com.lk.lktrader.is_floating_by_market" + instrument.getProductCode(), false);
		}
		return false;
	}

	/**
	 * Opened by loadAccount under the login name plus fixed suffixes, even though declared here.
	 */
	private SharedPreferences behaviorInfoPreferences;
	private SharedPreferences.Editor behaviorInfoEditor;
	private SharedPreferences behaviorDatePreferences;
	private SharedPreferences.Editor behaviorDateEditor;

	/**
	 * Looks the strategy up by product code; with nothing stored, null is handed to
	 * parseTradeStrategy.
	 */
	public TradeStrategy getControlStrategy(String productCode) {
		Instrument ins = InstrumentCache.getInstrumentByCode(productCode);
		if (ins != null) {
			String info = behaviorInfoPreferences.getString(ins.getProductCode(), null);
			return TradeStrategy.parseTradeStrategy(info);
		}
		return null;
	}

	/**
	 * Keyed by the last committed login name, the same key saveControlDates writes.
	 */
	public TradeRuleSet getControlDate() {
		return TradeRuleSet.parse(behaviorDatePreferences.getString(getLastLoginName(), null));
	}

	// 合约的交易策略参数返回
	public TradeStrategy getTradeStrategy(String productCode) {
		Instrument instrument = InstrumentCache.getInstrumentByCode(productCode);
		// key为产品代码

		if (instrument != null) {
			String params = accountPreferences.getString("com.hc.hctrader.trade_strategy_" + instrument.getProductCode(), null);
			return TradeStrategy.parseTradeStrategy(params);
		}
		return null;
	}

	public TradeStrategy getPreStrategy(String instrument) {
		return TradeStrategy.parseTradeStrategy(preStrategyPreferences.getString(instrument, null));
	}

	public Set<String> getPreStrategyKeys() {
		return preStrategyPreferences.getAll().keySet();
	}

	/**
	 * 保存交易策略参数
	 * 
	 * @param productCode
	 *            合约号
	 * @param p
	 *            交易策略参数对象
	 */
	public void saveTradeStrategy(String productCode, TradeStrategy p) {
		Instrument ins = InstrumentCache.getInstrumentByCode(productCode);
		if (ins != null) {
			String key = "com.hc.hctrader.trade_strategy_" + ins.getProductCode();
			accountEditor.putString(key, p.toFormattedString());
			accountEditor.commit();
		}
	}

	/**
	 * Stores the JSON text under the last committed login name.
	 */
	public void saveControlDates(JSONArray ja) {
		behaviorDateEditor.putString(getLastLoginName(), ja.toString());
		behaviorDateEditor.commit();
	}

	public void saveControlStrategy(String productCode, TradeStrategy p) {
		Instrument ins = InstrumentCache.getInstrumentByCode(productCode);
		if (ins != null) {
			behaviorInfoEditor.putString(ins.getProductCode(), p.toFormattedString());
			behaviorInfoEditor.commit();
		}
	}

	/**
	 * The key is the given string as is; no instrument lookup is done.
	 */
	public void savePreStrategy(String instrument, TradeStrategy p) {
		preStrategyEditor.putString(instrument, p.toFormattedString());
		preStrategyEditor.commit();
	}

	/**
	 * Removes only the product's trade strategy; the basic strategy uses a separate key.
	 */
	public void removeTradeStrategy(String productCode) {
		Instrument ins = InstrumentCache.getInstrumentByCode(productCode);
		if (ins != null) {
			String key = "com.hc.hctrader.trade_strategy_" + ins.getProductCode();
			accountEditor.remove(key);
			accountEditor.commit();
		}
	}

	public void removePreStrategy(String instrument) {
		preStrategyEditor.remove(instrument);
		preStrategyEditor.commit();
	}

	public boolean getBasicStrategySwitch(String productCode) {
		Instrument instrument = InstrumentCache.getInstrumentByCode(productCode);
		if (instrument != null) {
			return accountPreferences.getBoolean("com.lk.lktrader.basic_strategy_switch_" + instrument.getProductCode(), false);
		}
		return false;
	}

	public void setBasicStrategySwitch(String productCode, boolean isOn) {
		Instrument ins = InstrumentCache.getInstrumentByCode(productCode);
		if (ins != null) {
			accountEditor.putBoolean("com.lk.lktrader.basic_strategy_switch_" + ins.getProductCode(), isOn);
			accountEditor.commit();
		}
	}

	/**
	 * Separate key prefix from getTradeStrategy, so basic and regular strategies of a product are
	 * stored independently.
	 */
	public TradeStrategy getBasicTradeStrategy(String productCode) {
		Instrument ins = InstrumentCache.getInstrumentByCode(productCode);
		if (ins != null) {
			String params = accountPreferences.getString("com.hc.hctrader.trade_basic_strategy_" + ins.getProductCode(), null);
			return TradeStrategy.parseTradeStrategy(params);
		}
		return null;
	}

	/**
	 * 保存基本策略参数
	 * 
	 * @param productCode
	 *            合约号
	 * @param p
	 *            交易策略参数对象
	 */
	public void saveBasicTradeStrategy(String productCode, TradeStrategy p) {
		Instrument ins = InstrumentCache.getInstrumentByCode(productCode);
		if (ins != null) {
			String key = "com.hc.hctrader.trade_basic_strategy_" + ins.getProductCode();
			accountEditor.putString(key, p.toFormattedString());
			accountEditor.commit();
		}
	}

	/**
	 * Indexed entries; getProfitStrategy and getLossStrategy return null for an index never saved.
	 */
	public void saveProfitStrategy(int index, String profitStrategy) {
		accountEditor.putString("com.hc.hctrader.trade_strategy_profit_" + index, profitStrategy);
		accountEditor.commit();
	}

	public void saveLossStrategy(int index, String lossStrategy) {
		accountEditor.putString("com.hc.hctrader.trade_strategy_loss_" + index, lossStrategy);
		accountEditor.commit();
	}

	public String getProfitStrategy(int index) {

		return accountPreferences.getString("com.hc.hctrader.trade_strategy_profit_" + index, null);
	}

	public String getLossStrategy(int index) {

		return accountPreferences.getString("com.hc.hctrader.trade_strategy_loss_" + index, null);
	}

	/**
	 * Built on first use from the stored feedback mode; setOrderFeedback replaces it.
	 */
	public AlertPlayer getFeedbackHandler() {
		if (feedbackHandler == null) {
			feedbackHandler = AlertPlayerFactory.create(context, getOrderFeedback());
		}
		return feedbackHandler;
	}

	public AlertPlayer getSecondFeedbackHandler() {
		if (secondFeedbackHandler == null) {
			secondFeedbackHandler = AlertPlayerFactory.create(context, 2);
		}
		return secondFeedbackHandler;
	}

	/**
	 * Read directly from the account file each time, default 1.
	 */
	public int getKlineMaDefault() {
		return accountPreferences.getInt("com.hc.hctrader.util.XTraderConstants.KLINE_MA_DEFAULT", 1);
	}

	public void setKlineMaDefault(int klineMaDefault) {
		accountEditor.putInt("com.hc.hctrader.util.XTraderConstants.KLINE_MA_DEFAULT", klineMaDefault);
		accountEditor.commit();
	}

	public String getKlineMaLabel() {
		return indicatorNames.get("KLINE_MA");
	}

	public String getVolumeMaLabel() {
		return indicatorNames.get("VOLUME_MA");
	}

	// 订单线
	public boolean getOrderLine() {
		return orderLine;
	}

	public void setOrderLine(boolean orderLineShow) {
		this.orderLine = orderLineShow;
		accountEditor.putBoolean("com.hc.hctrader_module_order_line", this.orderLine);
		accountEditor.commit();
	}

	// 策略线开关
	public boolean getStrategyLine() {
		return strategyLine;
	}

	public void setStrategyLine(boolean strategyLine) {
		this.strategyLine = strategyLine;
		accountEditor.putBoolean("com.hc.hctrader_module_strategy_line", this.strategyLine);
		accountEditor.commit();
	}

	public int getType() {
		return generalPreferences.getInt("com.hc.hctrader.util.XTraderConstants.TYPE", 1);
	}

	/**
	 * The short is widened to int; committing here also flushes any staged login edits on the same
	 * editor.
	 */
	public void setType(short type) {
		generalEditor.putInt("com.hc.hctrader.util.XTraderConstants.TYPE", type).commit();
	}

	/**
	 * General-file setting shared by all accounts, default 0.
	 */
	public int getConfigGuide() {
		return generalPreferences.getInt("com_lk_lktrader_config_guide", 0);
	}

	public void setConfigGuide(int configGuide) {

		generalEditor.putInt("com_lk_lktrader_config_guide", configGuide).commit();
	}

	/**
	 * Falls back to a string resource until a value is saved; the URL getters and setters below
	 * follow the same pattern.
	 */
	public String getSocialUrl() {
		return generalPreferences.getString("com_lk_lktrader_social_url", context.getString(R.string.com_lktrader_social_base_url));
	}

	public void setSocialUrl(String socialUrl) {

		generalEditor.putString("com_lk_lktrader_social_url", socialUrl).commit();
	}

	public void setSimuServerUrl(String simuUrl) {
		generalEditor.putString("com.lk.simu.server.url", simuUrl).commit();
	}

	public String getSimuServerUrl() {
		return generalPreferences.getString("com.lk.simu.server.url", context.getString(R.string.server_url_simu));
	}

	public void setMarketServerUrl(String marketUrl) {
		generalEditor.putString("com.lk.market.server.url", marketUrl).commit();
	}

	public String getMarketServerUrl() {
		return generalPreferences.getString("com.lk.market.server.url", context.getString(R.string.market_server_url_simu));
	}

	public void setUpdateUrl(String updateUrl) {

		generalEditor.putString("com.lk.update_url", updateUrl).commit();
	}

	public String getUpdateUrl() {
		return generalPreferences.getString("com.lk.update_url", context.getString(R.string.com_lk_lktrader_update_server_base));
	}

	/**
	 * Returns the previously stored time, 0 the first time, then stores the current time; two
	 * calls in a row return the first call's timestamp on the second.
	 */
	public long getAndUpdatePostedAt() {
		long postedAt = accountPreferences.getLong("com.hc.hctrader.util.XTraderConstants.INFORMATION_NEWEST_POSTEDAT", 0);
		saveInformationPostedAt(System.currentTimeMillis());
		return postedAt;
	}

	public void saveInformationPostedAt(long postedAt) {

		accountEditor.putLong("com.hc.hctrader.util.XTraderConstants.INFORMATION_NEWEST_POSTEDAT", postedAt).commit();
	}

	public boolean hasNewestInformation() {
		return accountPreferences.getBoolean("com.hc.hctrader.util.XTraderConstants.INFORMATION_HAS_NEWEST", false);
	}

	public void setHasNewestInformation(boolean bool) {
		accountEditor.putBoolean("com.hc.hctrader.util.XTraderConstants.INFORMATION_HAS_NEWEST", bool).commit();
	}

	/**
	 * Defaults to true, so a new account shows the agreement until the flag is cleared.
	 */
	public boolean getRiskAgreementDisplay() {
		return accountPreferences.getBoolean("com.lk.lktrader.display_risk_agreement1", true);
	}

	public void setRiskAgreementDisplay(boolean display) {
		accountEditor.putBoolean("com.lk.lktrader.display_risk_agreement1", display).commit();
	}

	/**
	 * Stored in the general file, so it applies regardless of which account is loaded.
	 */
	public boolean getAutoLogin() {

		return generalPreferences.getBoolean("com.lk.lktrader.general.auto_login", false);
	}

	public void setAutoLogin(boolean autoLogin) {
		generalEditor.putBoolean("com.lk.lktrader.general.auto_login", autoLogin).commit();
	}

	// 重置Handler
	public void resetHandler() {
		// Requires setMessageHandler to have set the connection.
		connection.restart();
	}

	// 分时图先后区间
	public void saveTimeChartShowPos(String code, int show) {
		// One entry per code; getTimeChartShowPos returns 1 when nothing was saved.
		this.accountEditor.putInt("com.hc.hctrader.util.XTraderConstants.PREFERENCE_TIME_CHART_SHOW_POS" + code, show).commit();
	}

	public int getTimeChartShowPos(String code) {

		return this.accountPreferences.getInt("com.hc.hctrader.util.XTraderConstants.PREFERENCE_TIME_CHART_SHOW_POS" + code, 1);
	}

	public boolean getStartupFlag() {
		return startupFlag;
	}

	public void setStartupFlag(boolean startupFlag) {
		this.startupFlag = startupFlag;
	}

	/**
	 * Finishes the previous activity and tracks the new one; if a finish was requested, the new
	 * one is finished at once and not tracked.
	 */
	public void replaceActivity(Activity act) {
		if (currentActivity != null) {
			currentActivity.finish();
		}
		currentActivity = act;
		if (finishRequested) {
			act.finish();
			currentActivity = null;
		}
	}

	/**
	 * Finishes the tracked activity whatever the new flag value is, and clears the reference.
	 */
	public void setFinishRequested(boolean finishRequested) {
		this.finishRequested = finishRequested;
		if (currentActivity != null) {
			currentActivity.finish();
		}
		currentActivity = null;
	}

	public boolean getFirmUsernameOption() {
		return firmUsernameOption;
	}

	/**
	 * Like the other login setters, only stages the edit without committing.
	 */
	public void setFirmUsernameOption(boolean firmUsernameOption) {
		this.firmUsernameOption = firmUsernameOption;
		generalEditor.putBoolean("com.lk.lktrader.general.username_option_firm", firmUsernameOption);
	}

	public boolean getFirmPasswordOption() {
		return firmPasswordOption;
	}

	public void setFirmPasswordOption(boolean firmPasswordOption) {
		this.firmPasswordOption = firmPasswordOption;
		generalEditor.putBoolean("com.lk.lktrader.general.password_option_firm", firmPasswordOption);
	}

	/**
	 * Exceptions thrown here are caught and printed by notifyListeners, so one failing page does
	 * not stop the rest.
	 */
	public interface ChangeListener {
		void onSettingChanged(ChangeType type) throws Exception;
	}

	/**
	 * Each value is sent by one source: saveExchange for the favourite list, setDefaultIndicator,
	 * setIndicatorType and setKlineCycle.
	 */
	public enum ChangeType {
		favlist, klineIndicatorType, klineIndicatorDisplayTypes, kLineCycle
	}

	/**
	 * 注册变更监听，注意pageId避免重复
	 * 
	 * @param pageId
	 * @param listener
	 */
	public void addListener(String pageId, ChangeListener listener, ChangeType... types) {
		// Registers the listener under each type given; passing no types registers nothing.
		for (ChangeType type : types) {
			registerListener(pageId, type, listener);
		}
	}

	/**
	 * Creates the per-type map on first use; the same page id replaces any listener it already had
	 * for this type.
	 */
	private void registerListener(String pageId, ChangeType type, ChangeListener listener) {
		WeakHashMap<String, ChangeListener> listenerMap = listeners.get(type);
		if (listenerMap == null) {
			listenerMap = new WeakHashMap<>();
			listeners.put(type, listenerMap);
		}
		listenerMap.put(pageId, listener);
	}

	/**
	 * Runs on the caller's thread; a type with no registrations does nothing.
	 */
	private void notifyListeners(ChangeType type) {
		Map<String, ChangeListener> listenerMap = listeners.get(type);
		if (listenerMap != null) {
			for (ChangeListener l : listenerMap.values()) {
				try {
					l.onSettingChanged(type);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public boolean getBullTradeVolumeEnable() {
		return bullTradeVolumeEnable;
	}

	/**
	 * Called from loadAccount too, so loading rewrites and commits the stored value.
	 */
	public void setBullTradeVolumeEnable(boolean bullTradeVolumeEnable) {
		this.bullTradeVolumeEnable = bullTradeVolumeEnable;
		accountEditor.putBoolean("com.lk.lktrader.user_action_bull_trade_volume_enable", this.bullTradeVolumeEnable);
		accountEditor.commit();
	}

	public boolean getBearTradeVolumeEnable() {
		return bearTradeVolumeEnable;
	}

	public void setBearTradeVolumeEnable(boolean bearTradeVolumeEnable) {
		this.bearTradeVolumeEnable = bearTradeVolumeEnable;
		accountEditor.putBoolean("com.lk.lktrader.user_action_bear_trade_volume_enable", this.bearTradeVolumeEnable);
		accountEditor.commit();
	}

	// 预埋是否确认
	public boolean getPreStrategyConfirm() {
		return preStrategyConfirm;
	}

	/**
	 * Updates the cached flag and commits at once, like the other confirmation switches.
	 */
	public void setPreStrategyConfirm(boolean preStrategyConfirm) {
		this.preStrategyConfirm = preStrategyConfirm;
		accountEditor.putBoolean("com.lk.lktrader.general.pre_strategy_confirm", this.preStrategyConfirm);
		accountEditor.commit();
	}

	public List<FragmentActivity> getActivityList() {
		return activityList;
	}

	/**
	 * Read directly from the account file, default true.
	 */
	public boolean getScreenRotateEnable() {
		return accountPreferences.getBoolean(screenRotateKey, true);
	}

	public void setScreenRotateEnable(boolean isScreenRotateEnable) {
		accountEditor.putBoolean(screenRotateKey, isScreenRotateEnable).commit();
	}
}
