/*
 * Tracks the trading link's state and recovers it: quote-layer errors reach onError, move onto the
 * Handler's thread and become a toast, a log entry or a reconnect. status goes from INVALID to OK
 * while a reconnect login runs, to VALID once accounts reload, and back to INVALID on failure or
 * restart; checkConnection reconnects from INVALID and probes with a ConnectionTester from VALID.
 * setContext must supply a BaseActivity before any reconnect can run.
 */
package com.hc.hctrader.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.NetworkOnMainThreadException;
import android.util.Log;
import android.widget.Toast;

import com.hc.hctrader.BaseActivity;
import com.hc.hctrader.WelcomeActivity;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.core.action.LoginRetry;
import com.hc.hctrader.data.callback.AccountLoader;
import com.hc.hctrader.data.callback.LoadListener;
import com.hc.hctrader.util.AppExitHelper;
import com.hc.hctrader.model.BaseTradeGear;
import com.hc.hctrader.model.TradeGear;
import com.hc.values.BooleanValue;
import com.lk.base.quote.ConnectionManager.ErrorListener;
import com.lk.base.quote.Response;
import com.lk.base.quote.Session;
import com.lk.quote.market.callback.BaseResponseCallback;
import com.lk.quote.market.error.MarketException;
import com.lk.trade.order.SessionManager;
import com.lk.jgjtrader.R;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

public class ConnectionManager implements Connection, ErrorListener {
	
	/**
	 * Bound to the constructing thread's looper; onError work and the tester's timeout run there.
	 */
	private Handler handler = new Handler();
	private Toast toast;
	private BaseActivity activity;
	private ScheduledThreadPoolExecutor executor;
	private AppSettings trader;

	private int status;
	private boolean autoReconnect;

	/* 网络连接中断*/
	private static final int CONNECTION_INVALID = 2;
	/* 连接有效 */
	private static final int CONNECTION_VALID = 1;
	/* 连接正常 */
	public static final int CONNECTION_OK = 0;
	@SuppressLint("ShowToast")
	public ConnectionManager(Context context) {
		toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
		trader = AppSettings.getInstance();
		/*核心线程数1*/
		executor = new ScheduledThreadPoolExecutor(1);
		setStatus(CONNECTION_INVALID);
	}

	/**
	 * Null is ignored; text containing auth_failed is never shown and reconnects only with
	 * auto-reconnect on; any other text is toasted.
	 */
	public void handleMessage(String message) {
		if (message != null) {
			if (message.contains("auth_failed")) {
				if (autoReconnect) {
					tryReconnect();
				}
			} else {
				showToast(message);
			}
		}
	}

	private void showToast(String message) {
		if (trader.getActivityList().size() != 0) {
			toast.setText(message);
			toast.show();
		}
	}

	@Override
	public void onError(final Exception e, final String message) {
		// Posted so that toasts and reconnects run on the handler's thread, whatever thread
		// reported the error.
		handler.post(new Runnable() {
			public void run() {
                if (e == null) {
                    handleMessage(message);
                } else {
                    // With auto-reconnect off, every exception is only logged.
                    if (!autoReconnect) {
                        Log.e(getClass().toString(), message, e);
                    } else if (e instanceof IOException) {
                        tryReconnect();
                        Log.e(getClass().toString(), message, e);
                    } else if (e instanceof MarketException) {
                        showToast(message + " 系统内部错误！");
                        Log.e(getClass().toString(), "系统内部错误！", e);
                    } else if (e instanceof JSONException) {
                        showToast(message + "服务器返回信息解析出错，请确保更新到最新的app， 或者联系官方客服.");
                        Log.e(getClass().toString(), "JSON解析错误", e);
                    } else if (e instanceof NullPointerException) {
                        Log.e(getClass().toString(), e.getMessage(), e);
                    } else if (e instanceof NetworkOnMainThreadException) {
                        tryReconnect();
                        Log.e(getClass().toString(), e.getMessage(), e);
                    } else {
                        if (message != null) {
                            showToast(message);
                        }
                        Log.e(getClass().toString(), message, e);
                    }
                }
            }
		});
	}

	/**
	 * status becomes CONNECTION_OK before the login starts, so later calls skip the login until a
	 * callback sets VALID or INVALID.
	 */
	private synchronized void reconnect() {
		trader.showProgress("网络连接断开，正在尝试重连", activity);
		if (status != CONNECTION_OK) {
			Session session = trader.checkSession(activity);
			status = CONNECTION_OK;
			// Without a saved session there is nothing to log in with, so the app returns to
			// WelcomeActivity and this activity finishes.
			if (session == null) {
				Intent intent = new Intent(activity, WelcomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				activity.finish();
			} else {
                // Old trade sessions are closed first; the user id is upper-cased with Locale.US
                // so that the device locale cannot change it.
                SessionManager sessionManager = SessionManager.getInstance();
                sessionManager.closeAll();
                Log.e(getClass().toString(), "网络连接断开，正在尝试重连.");
                new LoginRetry().loginWithDefaults(activity, session.getUserId()
                        .toUpperCase(Locale.US), session.getAccountCode(),
                        new ReconnectCallback(), trader.getType() == 0);
            }
		}
	}

	private synchronized void tryReconnect() {
		// Needs the activity from setContext and the auto-login setting; otherwise the call does
		// nothing.
		if (activity != null && trader.getAutoLogin()) {
			reconnect();
		}
	}


	@Override
	public boolean isConnected() {
		return status == CONNECTION_OK;
	}

	@Override
	public void setContext(Context context) {
	activity = (BaseActivity) context;
	}

	@Override
	public void onStop() {
	}

	@Override
	public synchronized void checkConnection() {
		if (activity != null) {
		switch (status) {
			case CONNECTION_INVALID:
				reconnect();
				break;
			case CONNECTION_VALID:
				trader.execute(new ConnectionTester());
				break;
			}
		}
	}

	@Override
	public void restart() {
		if (executor != null) {
			executor.purge();
		}
		setStatus(CONNECTION_INVALID);
	}

	@Override
	public void setAutoReconnect(boolean autoReconnect) {
		this.autoReconnect = autoReconnect;
	}

	/**
	 * Probe: unless the account query answers or the probe throws within 5 seconds, the delayed
	 * runnable reconnects.
	 */
	protected class ConnectionTester extends Thread {
		boolean testing;

		public void run() {
			try {
				testing = true;
				// 5秒内未收到回报则重连
				handler.postDelayed(new Runnable() {
					public void run() {
						if (testing) {
							tryReconnect();
						}
					}
				}, 5000);
				SessionManager manager =SessionManager.getInstance();
				manager.queryAccount(new BaseResponseCallback() {
					@Override
					public void onResponse(Response resp) {
						// Any reply counts as alive; a failed one is only logged and shown.
						testing = false;
						if (!resp.isSuccess()) {
                            Log.e(getClass().toString(), activity.getString(R.string.get_position_fail) + resp.getMessage());
                            trader.showMessage(resp.getMessage());
						}
					}
				});
				manager.sendHeartbeat();
			} catch (Exception e) {
				testing = false;
				Log.e(getClass().toString(), activity.getString(R.string.test_connect), e);
				trader.showError("", e);
			}
		}
	}

	@Override
	public synchronized void setStatus(int status) {
		this.status = status;
	}

	@Override
	public void onError(String userId, Exception e) {
		onError(e, userId);
	}

	/**
	 * 重新连接失败或登入成功的回调实现
	 */
	private class ReconnectCallback implements LoadListener {

		/**
		 * Ensures the session holds a trade gear under the trade_gear key, creating a TradeGear if
		 * absent, points it at the investor id and reloads accounts; only that reload's success
		 * marks VALID, posts BooleanValue(true) and hides the progress.
		 */
		@Override
		public void onSuccess(Object result) {
			Session session = com.lk.base.quote.ConnectionManager.getInstance().getSession();
	    	/*重新加载account*/
			BaseTradeGear tradeGear = (TradeGear) session.getAttribute("com.lk.lktrader.trade_gear");
			if (tradeGear == null) {
				tradeGear = new TradeGear();
				session.putAttribute("com.lk.lktrader.trade_gear", tradeGear);
			}
			tradeGear.setUserId(session.getInvestorId());
			AccountLoader accountLoader = new AccountLoader(new LoadListener() {
				@Override
				public void onSuccess(Object result) {
					setStatus(CONNECTION_VALID);
					EventBus.getDefault().post(new BooleanValue(true));
					trader.hideProgress();
					handleMessage("重连成功.");
				}

				@Override
				public void onError(String userId, Exception e) {
					onReconnectFailed(userId, e);
				}
			}, tradeGear);
			trader.execute(accountLoader);
		}

		@Override
		public void onError(String userId, Exception e) {
			onReconnectFailed(userId, e);
		}
	
		/**
		 * Always closes all trade sessions; with an activity set it posts BooleanValue(false),
		 * marks INVALID when there is an exception, and exits the app while any activity is
		 * listed.
		 */
		private void onReconnectFailed(String userId, Exception e) {
			SessionManager sessionManager = SessionManager.getInstance();
			sessionManager .closeAll();

			if (activity != null) {
				EventBus.getDefault().post(new BooleanValue(false));
				if (e != null) {
					setStatus(CONNECTION_INVALID);
					trader.setOnline(true);
				}
				if (AppSettings.getInstance().getActivityList().size() != 0) {
					setStatus(CONNECTION_INVALID);
					AppExitHelper.exit(trader.getContext(), 0);

				}
			}
		}
	}

}
