/*
 * Loads a trading unit's funds, contracts and orders through three asynchronous SessionManager
 * queries, then installs them into the BaseTradeGear. run clears the staging maps, switches the
 * order_reply handler to mode 0 and starts a 15-second timeout. Each callback fills its own
 * staging map and counts once toward onAllLoaded. On the third count, onAllLoaded copies the maps
 * into the gear, builds merged and per-account position views, and switches the handler to mode 1.
 * fail and succeed share the finished flag, so once it is set any later outcome is dropped, and
 * both cancel the timer.
 */
package com.hc.hctrader.data.callback;

import com.hc.hctrader.handler.OrderReturnHandler;
import com.hc.hctrader.model.BaseTradeGear;
import com.hc.hctrader.util.AppLog;
import com.lk.base.quote.Response;
import com.lk.base.quote.ConnectionManager;
import com.lk.quote.market.callback.AbstractProcessingCallback;
import com.lk.quote.market.callback.AbstractConditionalCallback;
import com.lk.a.a.market.Portfolio;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.TradeOrder;
import com.lk.a.a.market.TradeRecord2;
import com.lk.trade.order.SessionManager;
import com.lk.trade.core.util.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class AccountLoader extends HandlerTask {

	private BaseTradeGear tradeGear;
	private Map<String, OrderRequest> orders;
	private Map<String, TradeOrder> positions;
	private Map<String, Portfolio> capitals;
	/**
	 * Counts finished queries for onAllLoaded; the gear is filled only when it reaches exactly 3.
	 */
	private int pendingCount;
	private boolean finished;
	private Timer timeoutTimer;

	public AccountLoader(LoadListener listener, BaseTradeGear tradeGear) {
		super(listener);
		this.tradeGear = tradeGear;
		orders = new HashMap<>();
		positions = new HashMap<>();
		capitals = new HashMap<>();
	}

	@Override
	public void run() {
		// Resetting the counter and flag lets the same loader run again; otherwise a second run
		// would count past 3 without loading, and finished would drop its outcome.
		pendingCount = 0;
		finished = false;
		try {
			orders.clear();
			positions.clear();
			capitals.clear();
			// The order_reply handler is put in mode 0 before any query is sent, and returned to
			// mode 1 in onAllLoaded only after the gear holds the new data.
			OrderReturnHandler messageListener = (OrderReturnHandler) ConnectionManager.getInstance().getHandler("com.lk.cheetah.connector.order_reply");
			messageListener.switchMode(0, tradeGear);
			SessionManager session = SessionManager.getInstance();
			// All three queries go out before the timer starts; onAllLoaded only counts them, so
			// their callbacks may finish in any order.
			session.queryPositions(new FundCallback(), tradeGear.getUserId()); //查询资金
			session.cancelQuote(new ContractCallback(), tradeGear.getUserId()); //查询合同
			session.requestQuote(new OrderCallback(), tradeGear.getUserId()); //查询委托
			timeoutTimer = new Timer();
			// If the queries have not all finished within 15000 ms, the timer reports a timeout
			// through fail; cancelTimer stops it once any outcome is handled.
			timeoutTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					fail("初始化交易信息超时, 请稍候再试。", new Exception());
				}
			}, 15 * 1000);
		} catch (IOException e) {
			fail("初始化交易信息失败，网络不可用.", e);
		} catch (Exception e) {
			fail("初始化交易信息失败.", e);
		}
	}

	/**
	 * Called once per finished query, and only the third call fills the gear. The order matters:
	 * the staging maps go in after clearUp, mergePositions reads the contract positions just
	 * copied, indexPositions reads the maps mergePositions built, and initTradeStrategy runs last
	 * on the complete data.
	 */
	private void onAllLoaded() {
		pendingCount++;
		if (pendingCount == 3) {
			tradeGear.clearUp();
			//给交易单元赋值
			tradeGear.getPositionMapByContract().putAll(positions);
			tradeGear.getOrderMap().putAll(orders);
			tradeGear.getCapitalMap().putAll(capitals);
			mergePositions();
			indexPositions();
			tradeGear.initTradeStrategy();
			OrderReturnHandler messageListener = (OrderReturnHandler) ConnectionManager.getInstance().getHandler("com.lk.cheetah.connector.order_reply");
			messageListener.switchMode(1, tradeGear);
			succeed();
		}
	}

	/**
	 * The finished check and the listener call both run inside the posted runnable, so the first
	 * outcome wins and later ones are ignored, such as a timeout that fires after success.
	 */
	private void fail(final String message, final Exception e) {
		post(new Runnable() {
			@Override
			public void run() {
				if (!finished) {
					cancelTimer();
					finished = true;
					if (listener != null) {
						listener.onError(message, e);
					}
				}
			}
		});
	}

	/**
	 * Unlike fail, this calls the listener before setting finished, and passes a null result
	 * because the data already lives in the gear.
	 */
	private void succeed() {
		post(new Runnable() {
			@Override
			public void run() {
				if (!finished) {
					cancelTimer();
					if (listener != null) {
						listener.onSuccess(null);
					}
					finished = true;
				}
			}
		});
	}

	private void cancelTimer() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer.purge();
			timeoutTimer = null;
		}
	}

	/**
	 * Folds each contract position into two aggregates: one per label in the by-order map, and one
	 * per account, direction, offset flag and hedge flag in the position map. A missing aggregate
	 * starts as a copy with the position as its first child; an existing one gains the position as
	 * a child and sums profit, commission, slippage, quantity and open count.
	 */
	private void mergePositions() {
		for (TradeOrder orderPosition : tradeGear
				.getPositionMapByContract().values()) {
			TradeOrder merge = tradeGear
					.getPositionMapByOrder().get(orderPosition.getLabel());
			if (merge != null) {
				merge.addChild(orderPosition);
				merge.setProfit(merge.getProfit() + orderPosition.getProfit());
				merge.setCommission(merge.getCommission() + orderPosition.getCommission());
				merge.setSlippage(merge.getSlippage() + orderPosition.getSlippage());
				// Price becomes the quantity-weighted average, and it must be computed before
				// quantity is updated: 10 x 2 merged with 13 x 1 gives (20 + 13) / 3 = 11.
				merge.setPrice((merge.getPrice() * merge.getQuantity() + orderPosition.getPrice() * orderPosition.getQuantity()) / (merge.getQuantity() + orderPosition.getQuantity()));
				merge.setQuantity(merge.getQuantity() + orderPosition.getQuantity());
				merge.setOpenCount(merge.getOpenCount() + orderPosition.getOpenCount());
				// The by-order aggregate takes the latest merged position's balance instead of a
				// sum; the position-map aggregate below keeps the balance it was copied with.
				merge.setBalance(orderPosition.getBalance());
			} else {
				merge = orderPosition.copy();
				merge.setCode(orderPosition.getCode());
				merge.setLabel(orderPosition.getLabel());
				merge.addChild(orderPosition);
				tradeGear.getPositionMapByOrder()
						.put(orderPosition.getLabel(), merge);
			}

			// The key joins account id, direction, offset flag and hedge flag with + and no
			// separator; the put below uses the same expression, so lookups match.
			merge = tradeGear
					.getPositionMap()
					.get(orderPosition.getAccountId() + orderPosition.getDirection()
							+ orderPosition.getOffsetFlag()
							+ orderPosition.getHedgeFlag());
			if (merge != null) {
				merge.addChild(orderPosition);
				merge.setProfit(merge.getProfit() + orderPosition.getProfit());
				merge.setCommission(merge.getCommission() + orderPosition.getCommission());
				merge.setSlippage(merge.getSlippage() + orderPosition.getSlippage());
				merge.setPrice((merge.getPrice() * merge.getQuantity() + orderPosition.getPrice() * orderPosition.getQuantity()) / (merge.getQuantity() + orderPosition.getQuantity()));
				merge.setQuantity(merge.getQuantity() + orderPosition.getQuantity());
				int count = merge.getOpenCount();
				merge.setOpenCount(count + orderPosition.getOpenCount());
			} else {
				merge = orderPosition.copy();
				merge.addChild(orderPosition);
				tradeGear
						.getPositionMap()
						.put(orderPosition.getAccountId() + orderPosition.getDirection()
								+ orderPosition.getOffsetFlag()
								+ orderPosition.getHedgeFlag(), merge);
			}
		}
	}

	/**
	 * Groups both aggregate views by account id in the instrument trade doc map, position-map
	 * aggregates first and then by-order aggregates, so one account's list can hold both kinds.
	 */
	private void indexPositions() {
		for (TradeOrder position : tradeGear
				.getPositionMap().values()) {
			getTradeDocs(position).add(position);
		}
		for (TradeOrder position : tradeGear
				.getPositionMapByOrder().values()) {
			getTradeDocs(position).add(position);
		}
	}

	/**
	 * Returns the list for the record's account id, creating and storing an empty one on first use
	 * so callers can add to it directly.
	 */
	private List<TradeRecord2> getTradeDocs(TradeRecord2 tradeRecord) {
		List<TradeRecord2> tradeDocs = tradeGear
				.getInstrumentTradeDocMap().get(
						tradeRecord.getAccountId());
		if (tradeDocs == null) {
			tradeDocs = new ArrayList<TradeRecord2>();
			tradeGear
					.getInstrumentTradeDocMap().put(
							tradeRecord.getAccountId(), tradeDocs);
		}
		return tradeDocs;
	}

	private class FundCallback extends AbstractProcessingCallback {

		public FundCallback() {
			super("获取资金失败.");
		}

		@Override
		public void processData(Response response)
				throws JSONException {
			// Parsed funds are merged into the staging map before the query is counted.
			capitals.putAll(JsonParser.parseCapitals(response.getContent()));
			onAllLoaded();
		}

		@Override
		public void onError(String message, Exception e) {
			fail(message, e);
		}
	}

	private class ContractCallback extends AbstractConditionalCallback {

		public ContractCallback() {
			super("获取合同号失败.  ");
		}

		/**
		 * This only adds to positions; the contract query is counted toward onAllLoaded in
		 * processSpecial, not here.
		 */
		@Override
		public void processBody(Response response) throws JSONException {
			AppLog.info("合同" + response.getContent());
			positions.putAll(JsonParser.parsePositions(response.getContent()));
		}

		@Override
		public void onError(String message, Exception e) {
			AppLog.error(message);
			fail(message, e);
		}

		@Override
		public void processSpecial(Response response) throws JSONException {
			onAllLoaded();
		}
	}

	private class OrderCallback extends AbstractProcessingCallback {

		OrderCallback() {
			super("获取委托失败");
		}

		@Override
		public void processData(Response response)
				throws JSONException {
			orders.putAll(JsonParser.parseOrders(response.getContent()));
			onAllLoaded();
		}

		@Override
		public void onError(String message, Exception e) {
			fail(message, e);
		}
	}

}
