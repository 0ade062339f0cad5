/*
 * Turns order and trade returns from the quote connection into updates of one trade gear's order
 * map, its three linked position maps, its instrument list and its capital accounts, then notifies
 * the gear's callbacks. onResponse parses a return, picks the gear it belongs to into the
 * tradeGear field, and then either caches the return (mode 0) or passes it to handleOrderReturn.
 * handleOrderReturn sends trade returns (type 3000) to applyTradeReturn and order returns to the
 * status handlers. The order and position helpers read the tradeGear field rather than a
 * parameter, so switchMode and handleOrderUpdate set that field before calling them. A single
 * TradeOrder child is held by the by-contract map and by the aggregates of both the total and the
 * by-strategy maps, so a change to its quantity is seen at all three levels.
 */
package com.hc.hctrader.handler;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.alert.AlertPlayer;
import com.hc.hctrader.model.BaseTradeGear;
import com.hc.hctrader.model.BaseTradeGear.BaseTradeGearCallback;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.util.AppLog;
import com.hc.hctrader.util.FileLogger;
import com.hc.hctrader.util.OrderNotifier;
import com.hc.hctrader.util.StrategyHelper;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.Response;
import com.lk.base.quote.Session;
import com.lk.quote.market.callback.AbstractMarketCallback;
import com.lk.a.a.market.Instrument;
import com.lk.a.a.market.MarketQuote;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.Portfolio;
import com.lk.a.a.market.Tag;
import com.lk.a.a.market.TradeOrder;
import com.lk.a.a.market.TradeRecord2;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.base.quote.util.ResponseParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 委托回报处理：根据委托、成交回报更新委托表、持仓与资金，并通知交易面板的回调。
 */
public class OrderReturnHandler extends AbstractMarketCallback {

	/**
	 * Looked up once when the handler is built; its attribute holds the login user's gear, and its
	 * listeners map other strategy ids to their gears.
	 */
	private Session session = AppSettings.getInstance().checkSession(AppSettings.getInstance().getContext());
	/**
	 * The gear the helpers act on. It starts as the login user's gear and is reassigned by
	 * onResponse and handleOrderUpdate, and temporarily by switchMode, so it reflects the last
	 * return routed.
	 */
	private BaseTradeGear tradeGear = (TradeGear) session.getAttribute("com.lk.lktrader.trade_gear");

	/**
	 * Entry point for each return. A parse failure shows an error and drops the return. When the
	 * listener lookup for the strategy id yields null, the return is dropped without a message.
	 */
	@Override
	public void onResponse(Response response) {
		OrderRequest bo;
		try {
			AppLog.error("委托回报" + response.getContent());
			bo = ResponseParser.parseOrderDetail(response.getContent());
			// The connection's investor id is compared below with the request id (trade returns) or
			// the batch id (order returns). Only a mismatch switches tradeGear to the listener
			// registered for the strategy id. On a match the previous gear is kept.
			int sessionCode = ConnectionManager.getInstance().getSession().getInvestorId();
			// Returns for the login user always reselect the session gear and are also written to
			// the file log, labelled by type.
			if(BaseTradeGear.isLoginUser(bo.getStrategyId())) {
				tradeGear = (BaseTradeGear) session.getAttribute("com.lk.lktrader.trade_gear");
				// 3000：成交回报
				String simpleContent = bo.getOrderType() == 3000 ? "成交回报:" : "委托回报:";
				FileLogger.getInstance().writeLog(simpleContent + response.getContent());
			}
			else {
				if(bo.getOrderType() == 3000) {
					if(sessionCode != bo.getRequestId()) {
						tradeGear = (BaseTradeGear) session.getListeners().get(bo.getStrategyId());
					}
				}
				else {
					if(sessionCode != bo.getBatchId()) {
						tradeGear = (BaseTradeGear) session.getListeners().get(bo.getStrategyId());
					}
				}
			}
		}catch(JSONException e) {
			AppSettings.getInstance().showError("委托回报结构处理异常： ", e);
			return;
		}
		if(tradeGear==null) {
			return;
		}
		// 模式0下先缓存回报，切换模式时再处理
		if(tradeGear.getMode() == 0) {
			// Cached returns are replayed in arrival order, because switchMode iterates the list
			// front to back.
			tradeGear.getOrderCacheList().add(bo);
		}
		else {
			handleOrderReturn(bo);
		}
	}

	/**
	 * Replays the cached returns only when leaving mode 0 with something cached. The field is
	 * swapped to aTradeGear for the replay because handleOrderReturn and its helpers read it, and
	 * is then restored so the routing chosen by onResponse is kept. The cache is cleared on every
	 * call, even when the mode is unchanged, so a call with the current mode 0 discards what was
	 * cached.
	 */
	public void switchMode(int mode, BaseTradeGear aTradeGear) {
		if(aTradeGear.getMode() != mode) {
			if(aTradeGear.getMode() == 0
					&& aTradeGear.getOrderCacheList().size() > 0) {
				BaseTradeGear currentGear = tradeGear;
				tradeGear = aTradeGear;
				for(OrderRequest bo : aTradeGear.getOrderCacheList()) {
					handleOrderReturn(bo);
				}
				tradeGear = currentGear;
			}
			aTradeGear.setMode(mode);
		}
		aTradeGear.getOrderCacheList().clear();
	}

	/**
	 * Settles one aggregate after its child lost quantity. An emptied child is detached, and an
	 * emptied aggregate is removed from its map and from the instrument list with onPositionExit.
	 * Otherwise slippage is re-summed, the latest price (wavePrice) is stored in margin and the
	 * cost is recomputed. The callback flag is 0 when the key contains the child's account id, as
	 * the instrument-code keys of getPositionMap do, and 1 for the label keys of
	 * getPositionMapByOrder, matching the type used by addToPosition.
	 */
	private void applyPositionClose(Map<String, TradeOrder> positionMap, String positionKey, TradeOrder masterOrder,
									TradeOrder currentOrder, double wavePrice) {
		if(currentOrder.getQuantity() == 0) {
			masterOrder.removeChild(currentOrder);
		}
		if(masterOrder.getQuantity() == 0) {
			if(positionKey.contains(currentOrder.getAccountId())) {
				for(BaseTradeGearCallback callback : tradeGear.getCallbackSet()) {
					callback.onPositionExit(currentOrder, 0);
				}
			}
			else {
				for(BaseTradeGearCallback callback : tradeGear.getCallbackSet()) {
					callback.onPositionExit(currentOrder, 1);
				}
			}
			positionMap.remove(positionKey);
			removeInstrumentDoc(masterOrder);
		}
		else {
			double slippage = 0;
			for(TradeOrder childOrder : masterOrder.getChildren()) {
				slippage += childOrder.getSlippage();
			}
			masterOrder.setSlippage(slippage);
			masterOrder.setMargin(wavePrice);
			double oldAveragePrice = masterOrder.getPrice();
			double totalPrice = 0;
			for(TradeOrder childOrder : masterOrder.getChildren()) {
				double p = childOrder.getPrice();
				totalPrice += p * childOrder.getQuantity();
			}
			// Quantity-weighted cost: children of 2 lots at 100 and 1 lot at 103 give 303 / 3 =
			// 101. The divisor is the aggregate's quantity, which the callers lower before calling
			// here.
			double newAveragePrice = totalPrice / masterOrder.getQuantity();
			masterOrder.setPrice(newAveragePrice);
			// Callbacks fire only when the cost moves by more than 0.00001, so floating-point
			// noise from re-averaging unchanged children does not trigger them.
			if(Math.abs(oldAveragePrice - newAveragePrice) > 0.00001d) {
				if(positionKey.contains(currentOrder.getAccountId())) {
					for(BaseTradeGearCallback callback : tradeGear.getCallbackSet()) {
						callback.onPositionCostChange(masterOrder, 0);
					}
				}
				else {
					for(BaseTradeGearCallback callback : tradeGear.getCallbackSet()) {
						callback.onPositionCostChange(masterOrder, 1);
					}
				}
			}
		}
	}

	// 合约下持仓平仓
	private void removeInstrumentDoc(TradeRecord2 instrumentDoc) {
		// Expects the list that addInstrumentDoc created for this account id. Aggregates from both
		// the total and the strategy maps share that list, so onInstrumentExit fires only after
		// the last of them for the instrument closes.
		List<TradeRecord2> instrumentDocList = tradeGear.getInstrumentTradeDocMap().get(instrumentDoc.getAccountId());
		instrumentDocList.remove(instrumentDoc);
		if (instrumentDocList.size() == 0) {
			tradeGear.getInstrumentTradeDocMap().remove(instrumentDoc.getAccountId());
			for (BaseTradeGearCallback callback : tradeGear.getCallbackSet()) {
				callback.onInstrumentExit(instrumentDoc.getAccountId());
			}
			tradeGear.onInstrumentExit(instrumentDoc.getAccountId());
		}
	}

	/**
	 * Takes closePositionCount lots off the total aggregate (masterOrder) and off the strategy
	 * aggregate found by the child's label; the caller must already have reduced the child itself.
	 * openCount is set equal to the new quantity rather than decremented.
	 */
	private void closePositionPortion(TradeOrder tradeOrder, String positionKey, TradeOrder masterOrder, double wavePrice, int closePositionCount) {
		TradeOrder strategyOrder = tradeGear.getPositionMapByOrder().get(tradeOrder.getLabel());
		masterOrder.setQuantity(masterOrder.getQuantity() - closePositionCount);
		masterOrder.setOpenCount(masterOrder.getQuantity());
		strategyOrder.setQuantity(strategyOrder.getQuantity() - closePositionCount);
		strategyOrder.setOpenCount(strategyOrder.getQuantity());
		// 个别子单平仓
		applyPositionClose(tradeGear.getPositionMap(), positionKey, masterOrder, tradeOrder, wavePrice);
		// 个别策略平仓
		applyPositionClose(tradeGear.getPositionMapByOrder(), tradeOrder.getLabel(), strategyOrder, tradeOrder, wavePrice);
	}

	/**
	 * Call sites pass the order-map entry first and the trade return second. The new child's
	 * fields therefore come from the return: price and margin from getPriceHigh, keys from
	 * getSymbol2 and count from entryCount. applyStrategyOnEntryOrderTraded receives the order-map
	 * entry.
	 */
	private void openNewPosition(OrderRequest bo, OrderRequest masterOrder, String positionKey, int entryCount, double wavePrice) {
		TradeOrder tradeOrder = new TradeOrder();
		tradeOrder.setBalance(masterOrder.getGroupId());
		tradeOrder.setDirection(masterOrder.getDirection());
		tradeOrder.setQuantity(entryCount);
		tradeOrder.setOpenCount(entryCount);
		tradeOrder.setPrice(masterOrder.getPriceHigh());
		tradeOrder.setMargin(masterOrder.getPriceHigh());
		tradeOrder.setExchange(masterOrder.getSymbol2());
		tradeOrder.setOffsetFlag(masterOrder.getOffsetFlag());
		tradeOrder.setAccountId(masterOrder.getAccountId());
		tradeOrder.setHedgeFlag(masterOrder.getHedgeFlag());
		tradeOrder.setCode(masterOrder.getAccount());
		tradeOrder.setMarketValue(masterOrder.getTriggerPrice());
		tradeOrder.setLabel(masterOrder.getSymbol2());
		// This child object is indexed by contract here and added as a child to both aggregates
		// below, so a later close reduces it once and all three views agree.
		tradeGear.getPositionMapByContract().put(tradeOrder.getExchange(), tradeOrder);
		tradeOrder.setSlippage(wavePrice);
		// The strategy map is filled first (type 1), then the total map (type 0); each call may
		// create a new aggregate and announce onPositionEntry.
		addToPosition(tradeGear.getPositionMapByOrder(), tradeOrder.getLabel(), tradeOrder, 1);
		addToPosition(tradeGear.getPositionMap(), positionKey, tradeOrder, 0);
		tradeGear.applyStrategyOnEntryOrderTraded(bo);
		for (BaseTradeGearCallback callback : tradeGear.getCallbackSet()) {
			callback.onPositionStrategyChange(tradeGear.getPositionMapByOrder().get(masterOrder.getSymbol2()));
		}
	}

	// 叠加持仓
	private void addToPosition(Map<String, TradeOrder> positionMap, String positionKey, TradeOrder tradeOrder, int type) {
		// Merges a fresh child into the aggregate under positionKey. If no aggregate exists yet, a
		// copy of the child becomes the aggregate.
		TradeOrder totalRecord = positionMap.get(positionKey);
		if (totalRecord == null) {
			totalRecord = tradeOrder.copy();
			positionMap.put(positionKey, totalRecord);
			// Only newly created aggregates are registered in the instrument list, once per map.
			addInstrumentDoc(totalRecord);
			if (type == 0) {
				for (BaseTradeGearCallback callback : tradeGear.getCallbackSet()) {
					callback.onPositionEntry(totalRecord, 0);
				}
			}
			else {
				totalRecord.setLabel(tradeOrder.getLabel());
				totalRecord.setCode(tradeOrder.getCode());
				for (BaseTradeGearCallback callback : tradeGear.getCallbackSet()) {
					callback.onPositionEntry(totalRecord, 1);
				}
			}
			// The child is attached after the callbacks have seen the new aggregate, so
			// onPositionEntry receives it without children.
			totalRecord.addChild(tradeOrder);
		} else {
			totalRecord.setSlippage(totalRecord.getSlippage() + tradeOrder.getSlippage());
			// Market value takes the newest child's value, while slippage above is summed.
			totalRecord.setMarketValue(tradeOrder.getMarketValue());
			double oldAveragePrice = totalRecord.getPrice();
			double totalPrice = 0;
			totalRecord.setQuantity(totalRecord.getQuantity() + tradeOrder.getQuantity());
			totalRecord.setOpenCount(totalRecord.getOpenCount() + tradeOrder.getQuantity());
			totalRecord.addChild(tradeOrder);
			for (TradeOrder child : totalRecord.getChildren()) {
				double p = child.getPrice();
				totalPrice += p * child.getQuantity();
			}
			// Example: an aggregate of 2 lots at 100 plus a child of 1 lot at 103 gives quantity 3
			// and cost (200 + 103) / 3 = 101; the cost moved by 1, so the callbacks get
			// onPositionCostChange.
			double newAveragePrice = totalPrice / totalRecord.getQuantity();
			totalRecord.setPrice(newAveragePrice);
			if (Math.abs(oldAveragePrice - newAveragePrice) > 0.00001d) {
				if (positionKey.contains(tradeOrder.getAccountId())) {
					for (BaseTradeGearCallback callback : tradeGear.getCallbackSet()) {
						callback.onPositionCostChange(totalRecord, 0);
					}
				} else {
					for (BaseTradeGearCallback callback : tradeGear.getCallbackSet()) {
						callback.onPositionCostChange(totalRecord, 1);
					}
				}
			}
		}
		// Both branches store the newest fill price in margin, which calculateFloatingProfit uses
		// as the current price.
		totalRecord.setMargin(tradeOrder.getPrice());
	}


	/**
	 * Routes one return for the current gear. Type 3000 is a trade. Order returns with a side
	 * above 2 are batch actions that are only reported, and the rest go through strategy and
	 * order-status handling. Public so that switchMode can replay cached returns.
	 */
	public void handleOrderReturn(OrderRequest bo) {
		OrderRequest masterOrder = tradeGear.getOrderMap().get(bo.getSymbol2());
		// 3000：成交回报
		if(bo.getOrderType() == 3000) {
			applyTradeReturn(bo, masterOrder);
			OrderNotifier.reportTradeResponse(bo);
		} else {
			if(bo.getSide() > 2) {
				reportOrderStatus(bo);
			} else {
				updateStrategyPosition(bo, masterOrder);
				OrderNotifier.reportOrderResponse(bo);
			}
		}
	}

	/**
	 * Only statuses 4 and 5 change state; any other status returns before positions or capital are
	 * touched. Status 5 removes the order from the map first, under getSymbol2 or else under
	 * getAccount, so the shared update below skips onOrderUpdated for it.
	 */
	private void applyTradeReturn(OrderRequest bo, OrderRequest masterOrder) {
		String instrumentCode = bo.getTradeNo();
		Instrument instrument = InstrumentCache.getInstrumentByCode(instrumentCode);
		// The instrument must be in InstrumentCache, and the gear must hold a capital account for
		// its currency; this account is updated after the positions change.
		Portfolio capitalAccount = tradeGear.getCapitalMap().get(instrument.getCurrency());
		switch(bo.getOrderStatus()) {
			case 4:
				break;
			case 5:
				if(masterOrder != null) {
					tradeGear.getOrderMap().remove(masterOrder.getSymbol2());
					for(BaseTradeGearCallback callback : tradeGear.getCallbackSet()) {
						callback.onOrderExit(masterOrder);
					}
				} else {
					masterOrder = tradeGear.getOrderMap().get(bo.getAccount());
					if(masterOrder != null) {
						tradeGear.getOrderMap().remove(bo.getAccount());
						for(BaseTradeGearCallback callback : tradeGear.getCallbackSet()) {
							callback.onOrderExit(masterOrder);
						}
					}
				}
				break;
			default:
				return;
		}
		if(masterOrder != null) {
			// Adds the return's getHedgeFlag2 to the order's running total instead of replacing
			// it, so successive returns accumulate.
			masterOrder.setHedgeFlag2(masterOrder.getHedgeFlag2() + bo.getHedgeFlag2());
			masterOrder.setTriggerPrice(bo.getTriggerPrice());
			masterOrder.setOrderStatus(bo.getOrderStatus());
			if(bo.getOrderStatus() != 5) {
				for(BaseTradeGearCallback callback : tradeGear.getCallbackSet()) {
					callback.onOrderUpdated(masterOrder);
				}
			}
		} else {
			// An order still parked under getAccount, as dispatchOrderStatus status 0 stores it
			// when getSymbol2 is null, is moved to its getSymbol2 key.
			masterOrder = tradeGear.getOrderMap().get(bo.getAccount());
			if(masterOrder != null) {
				tradeGear.getOrderMap().remove(bo.getAccount());
				masterOrder.setHedgeFlag2(masterOrder.getHedgeFlag2() + bo.getHedgeFlag2());
				masterOrder.setTriggerPrice(bo.getTriggerPrice());
				masterOrder.setOrderStatus(bo.getOrderStatus());
				masterOrder.setSymbol2(bo.getSymbol2());
				tradeGear.getOrderMap().put(masterOrder.getSymbol2(), masterOrder);
				for(BaseTradeGearCallback callback : tradeGear.getCallbackSet()) {
					callback.onOrderUpdated(masterOrder);
				}
			}
		}
		double margin = bo.getMarginCall();
		// Snapshot of the trade, built before the positions change and passed to onTradeCompleted
		// after all updates.
		MarketQuote feedback = new MarketQuote();
		feedback.setTradingDay(bo.getTradeNo());
		feedback.setHighPrice(bo.getTakeProfit());
		feedback.setFlag((byte) bo.getSide());
		feedback.setAskVolume(bo.getDirection());
		feedback.setTradingStatus(bo.getHedgeFlag2());
		feedback.setSettlement(bo.getPriceHigh());
		feedback.setHighPrice(bo.getTriggerPrice());
		feedback.setLowPrice(margin);
		feedback.setBidPrice(bo.getPriceLow());
		// Side 2 closes positions leg by leg: each leg names a child by its contract label and
		// gives the lots to take from it (getRank).
		if(bo.getSide() == 2) {
			AlertPlayer player = AppSettings.getInstance().getFeedbackHandler();
			if(player != null) {
				player.play();
			}
			for(Tag leg : bo.getLegs()) {
				// 个别子单平仓
				TradeOrder hedgeOrder = tradeGear.getPositionMapByContract().get(leg.getLabel());
				// The key must match the one addToPosition used: the instrument code followed by
				// the child's direction, offset flag and hedge flag, concatenated as text.
				TradeOrder totalRecord = tradeGear.getPositionMap().get(instrumentCode + hedgeOrder.getDirection() + hedgeOrder.getOffsetFlag() + hedgeOrder.getHedgeFlag());
				TradeOrder strategyRecord = tradeGear.getPositionMapByOrder().get(hedgeOrder.getLabel());
				// The child and both aggregates are reduced by the same rank, so the quantities
				// applyPositionClose sees are final. openCount is not touched in this branch.
				hedgeOrder.setQuantity(hedgeOrder.getQuantity() - leg.getRank());
				totalRecord.setQuantity(totalRecord.getQuantity() - leg.getRank());
				strategyRecord.setQuantity(strategyRecord.getQuantity() - leg.getRank());
				if(hedgeOrder.getQuantity() == 0) {
					tradeGear.getPositionMapByContract().remove(hedgeOrder.getExchange());
				} else {
					hedgeOrder.setMargin(bo.getPriceHigh());
					// Scales slippage to the remaining share: slippage 6 on 3 lots with 1 lot
					// closed leaves 2 lots, and 6 * 2 / 3 = 4.
					double totalPrice = hedgeOrder.getSlippage() * hedgeOrder.getQuantity();
					int count = hedgeOrder.getQuantity();
					hedgeOrder.setSlippage(totalPrice / (leg.getRank() + count));
				}
				// 个别子单平仓
				applyPositionClose(tradeGear.getPositionMap(), instrumentCode + hedgeOrder.getDirection() + hedgeOrder.getOffsetFlag() + hedgeOrder.getHedgeFlag(),
								   totalRecord, hedgeOrder, bo.getPriceHigh());
				// 个别策略平仓
				applyPositionClose(tradeGear.getPositionMapByOrder(), hedgeOrder.getLabel(), strategyRecord, hedgeOrder, bo.getPriceHigh());
			}
		} else {
			AlertPlayer player = AppSettings.getInstance().getFeedbackHandler();
			if(player != null) {
				player.play(bo.getTakeProfit());
			}
			// Total-map key for the traded side, reused by openNewPosition for any quantity left
			// after netting.
			String positionKey = instrumentCode + bo.getDirection() + bo.getOffsetFlag() + bo.getHedgeFlag();
            // Only codes for which isGeneralExchangeCode holds are netted against existing
            // positions; other codes open the full getHedgeFlag2 quantity.
            if (InstrumentCache.isGeneralExchangeCode(bo.getTradeNo())) {
                // Remaining quantity: legs or opposite children consume it, and whatever is left
                // opens a new position.
                int  hedgeFlag = bo.getHedgeFlag2();
                if (bo.getLegs().size() > 0) {
                    for (Tag leg : bo.getLegs()) {
                        // 个别子单平仓
                        hedgeFlag -= leg.getRank();
                        TradeOrder hedgeOrder = tradeGear.getPositionMapByContract().get(leg.getLabel());
                        TradeOrder totalRecord = tradeGear.getPositionMap().get(instrumentCode + hedgeOrder.getDirection() + hedgeOrder.getOffsetFlag() + hedgeOrder.getHedgeFlag());
                        TradeOrder strategyRecord = tradeGear.getPositionMapByOrder().get(hedgeOrder.getLabel());
                        hedgeOrder.setQuantity(hedgeOrder.getQuantity() - leg.getRank());
                        // Unlike the side 2 branch, this branch resets openCount to the quantity
                        // at all three levels.
                        hedgeOrder.setOpenCount(hedgeOrder.getQuantity());
                        totalRecord.setQuantity(totalRecord.getQuantity() - leg.getRank());
                        totalRecord.setOpenCount(totalRecord.getQuantity());
                        strategyRecord.setQuantity(strategyRecord.getQuantity() - leg.getRank());
                        strategyRecord.setOpenCount(strategyRecord.getQuantity());
                        if (hedgeOrder.getQuantity() == 0) {
                            tradeGear.getPositionMapByContract().remove(hedgeOrder.getExchange());
                        } else {
                            hedgeOrder.setMargin(bo.getPriceHigh());
                            double totalPrice = hedgeOrder.getSlippage() * hedgeOrder.getQuantity();
                            int count = hedgeOrder.getQuantity();
                            hedgeOrder.setSlippage(totalPrice / (leg.getRank() + count));
                        }
                        // 个别子单平仓
                        applyPositionClose(tradeGear.getPositionMap(), instrumentCode + hedgeOrder.getDirection() + hedgeOrder.getOffsetFlag() + hedgeOrder.getHedgeFlag(),
								totalRecord, hedgeOrder, bo.getPriceHigh());
                        // 个别策略平仓
                        applyPositionClose(tradeGear.getPositionMapByOrder(), hedgeOrder.getLabel(), strategyRecord, hedgeOrder, bo.getPriceHigh());
                    }
                } else {
                    // 反方向持仓
                    String oppositeKey = instrumentCode + (bo.getDirection() ^ 1) + bo.getOffsetFlag() + bo.getHedgeFlag();
                    // Without legs, the fill nets against the opposite direction under the same
                    // offset and hedge flags; direction XOR 1 swaps 0 and 1.
                    TradeOrder oppositePosition = tradeGear.getPositionMap().get(oppositeKey);
                    if(oppositePosition != null) {
                        // 个别子单平仓
						List<TradeOrder> children = oppositePosition.getChildren();
                        // Iterates a copy because closePositionPortion can remove emptied children
                        // from oppositePosition's list during the loop.
                        List<TradeOrder> childList = new ArrayList<>();
                        childList.addAll(children);
                        for(TradeOrder child : childList) {
                            if(hedgeFlag <= 0) break;
                            // Children are consumed in list order: a remainder of 5 against
                            // children of 3 and 4 lots takes 3, then 2, leaving 0 and leaving the
                            // second child with 2.
                            int offset = Math.min(child.getQuantity(), hedgeFlag);
                            child.setQuantity(child.getQuantity() - offset);
                            child.setOpenCount(child.getQuantity());
                            // 个别子单平仓
                            if(child.getQuantity() == 0) {
                                tradeGear.getPositionMapByContract().remove(child.getExchange());
                            }
                            // Scales slippage to the remaining share before the aggregates are
                            // settled; a fully closed child ends with slippage 0.
                            child.setSlippage(child.getSlippage() * child.getQuantity() / (child.getQuantity() + offset));
                            closePositionPortion(child, oppositeKey, oppositePosition, bo.getPriceHigh(), offset);
                            hedgeFlag -= offset;
                        }
                    }
                }
                // Quantity not absorbed by legs or by opposite positions opens a new position in
                // the fill's own direction, with the return's margin call as its slippage.
                if(hedgeFlag > 0) {
                    openNewPosition(masterOrder, bo, positionKey, hedgeFlag, margin);
                }
            } else {
                openNewPosition(masterOrder, bo, positionKey, bo.getHedgeFlag2(), margin);
            }
		}
		// 更新合约保证金
		double oldMargin = capitalAccount.getMargin();
		// The currency account's margin field is replaced with the floating profit recomputed over
		// all positions in that currency.
		capitalAccount.setMargin(calculateFloatingProfit(instrument.getCurrency()));
		// 更新总保证金
		double marginOffset = capitalAccount.getMargin() - oldMargin;
		capitalAccount = tradeGear.getCapitalMap().get("BASE");
		// Only the change is carried to the BASE account, scaled by the return's getGroupId: a
		// currency change of 60 with a group id of 7 adds 420.
		capitalAccount.setMargin(marginOffset * bo.getGroupId() + capitalAccount.getMargin());
		// 回调 tradegear
		for(BaseTradeGearCallback callback : tradeGear.getCallbackSet()) {
			// Each callback receives these three calls in this order, after all maps and capital
			// have been updated.
			callback.updatePosition(true);
			callback.onTradeCompleted(feedback);
			callback.updateCapital();
		}
	}

	/**
	 * Status 14 always goes to dispatchOrderStatus. Otherwise, when getFilledQty is 7, the
	 * strategy change is applied to the total-map position, and the method returns whether or not
	 * that position exists. For other values it looks up the strategy position by getSymbol2 and
	 * falls through to dispatchOrderStatus only when none is found.
	 */
	private void updateStrategyPosition(OrderRequest bo, OrderRequest masterOrder) {
		if(bo.getOrderStatus() != 14) {
			if(bo.getFilledQty() == 7) {
				TradeOrder position = tradeGear.getPositionMap().get(bo.getTradeNo() + bo.getDirection() + bo.getOffsetFlag() + bo.getHedgeFlag());
				if(position != null) {
					StrategyHelper.showResultToast(bo, position);
					StrategyHelper.updatePriceLevels(bo, position);
					for(BaseTradeGearCallback callback : tradeGear.getCallbackSet()) {
						callback.onPositionStrategyChange(position);
					}
				}
				return;
			} else {
				TradeOrder position = tradeGear.getPositionMapByOrder().get(bo.getSymbol2());
				if(position != null) {
					StrategyHelper.showResultToast(bo, position);
					StrategyHelper.updatePriceLevels(bo, position);
					for(BaseTradeGearCallback callback : tradeGear.getCallbackSet()) {
						callback.onPositionStrategyChange(position);
					}
					return;
				}
			}
		}
		dispatchOrderStatus(bo, masterOrder);
	}

	/**
	 * Always uses the session's login gear and resets the tradeGear field, which later returns
	 * also read. It then applies the status rules without the strategy-position step.
	 */
	public void handleOrderUpdate(OrderRequest bo) {
		tradeGear = (TradeGear) session.getAttribute("com.lk.lktrader.trade_gear");
		OrderRequest masterOrder = tradeGear.getOrderMap().get(bo.getSymbol2());
		dispatchOrderStatus(bo, masterOrder);
	}

	/**
	 * Applies the order-status rules to the gear's order map. masterOrder is the entry under the
	 * return's getSymbol2, and several cases fall back to the getAccount key, which is used while
	 * getSymbol2 is null.
	 */
	private void dispatchOrderStatus(OrderRequest bo, OrderRequest masterOrder) {
		switch(bo.getOrderStatus()) {
			case 0:
				// A new order without getSymbol2 is parked under getAccount; status 2 and trade
				// returns later move it to its getSymbol2 key.
				if(bo.getSymbol2() == null) {
					tradeGear.getOrderMap().put(bo.getAccount(), bo);
				} else {
					tradeGear.getOrderMap().put(bo.getSymbol2(), bo);
				}
				if(StrategyHelper.isOrderActive(bo)) {
					for(BaseTradeGearCallback callback : tradeGear.getCallbackSet()) {
						callback.onOrderEntry(bo);
					}
				}
				break;
			case 2:
				// Status 2: a parked entry hands its getMultiplier over as the volume and its
				// account key is dropped; without a parked entry, the volume comes from
				// getTriggerPrice.
				if(tradeGear.getOrderMap().get(bo.getAccount()) != null) {
					bo.setVolume(tradeGear.getOrderMap().get(bo.getAccount()).getMultiplier());
					tradeGear.getOrderMap().remove(bo.getAccount());
				} else {
					bo.setVolume(bo.getTriggerPrice());
				}
				tradeGear.getOrderMap().put(bo.getSymbol2(), bo);
				// A non-zero getOffsetFlag2, worded as a conditional order in the failure messages
				// below, is announced without the isOrderActive check and reserves no lots.
				if(bo.getOffsetFlag2() != 0) {
					tradeGear.getOrderMap().put(bo.getSymbol2(), bo);
					for(BaseTradeGearCallback callback : tradeGear.getCallbackSet()) {
						callback.onOrderEntry(bo);
					}
					break;
				}
				if(StrategyHelper.isOrderActive(bo)) {
					for(BaseTradeGearCallback callback : tradeGear.getCallbackSet()) {
						callback.onOrderEntry(bo);
					}
					// An accepted closing order on a non-general code reserves its legs' lots by
					// lowering openCount; cancelOrder gives them back with the negated rank.
					if(bo.getSide() == 2 && !InstrumentCache.isGeneralExchangeCode(bo.getTradeNo())) {
						for(Tag leg : bo.getLegs()) {
							reducePositionCount(leg.getLabel(), leg.getRank());
						}
						for(BaseTradeGearCallback callback : tradeGear.getCallbackSet()) {
							callback.updatePosition(false);
						}
					}
				}
				break;
			// 撤单回报
			case 6:
				if(masterOrder != null) {
					// Cancels use the getSymbol2 entry, or else the parked getAccount entry;
					// cancelOrder does nothing when given null.
					cancelOrder(bo, masterOrder, bo.getSymbol2());
				} else {
					cancelOrder(bo, tradeGear.getOrderMap().get(bo.getAccount()), bo.getAccount());
				}
				break;
			// Status 4 stores the return in place of the order. For status 5 masterOrder must be
			// non-null here.
			case 4:
				tradeGear.getOrderMap().put(bo.getSymbol2(), bo);
				break;
			case 5:
				tradeGear.getOrderMap().remove(masterOrder.getSymbol2());
				for(BaseTradeGearCallback callback : tradeGear.getCallbackSet()) {
					callback.onOrderExit(masterOrder);
				}
				break;
			case 10:
				// A getOffsetFlag2 of 0 selects the strategy wording and any other value the
				// conditional-order wording; no state changes.
				if(bo.getOffsetFlag2() == 0) {
					AppSettings.getInstance().showMessage("策略删除失败:" + bo.getStatusText());
				} else {
					AppSettings.getInstance().showMessage("条件单删除失败:" + bo.getStatusText());
				}
				break;
			case 14:
				if(bo.getOffsetFlag2() == 0) {
					AppSettings.getInstance().showMessage("策略修改失败:" + bo.getStatusText());
				} else {
					AppSettings.getInstance().showMessage("条件单修改失败:" + bo.getStatusText());
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Status 7 shows a failure and status 9 a success for sides 4, 5 and 7; other combinations
	 * show nothing, but reportActionResponse is called for every return that reaches here.
	 */
	private void reportOrderStatus(OrderRequest bo) {
		switch(bo.getOrderStatus()) {
			case 7:
				switch(bo.getSide()) {
					case 4: // 清仓
						AppSettings.getInstance().showMessage("清仓失败.");
						break;
					case 5: // 全撤单
						AppSettings.getInstance().showMessage("全撤单失败.");
						break;
					case 7: // 反手
						AppSettings.getInstance().showMessage("反手失败.");
						break;
				}
				break;
			case 9:
				switch(bo.getSide()) {
					case 4: // 清仓
						AppSettings.getInstance().showMessage("清仓成功");
						break;
					case 5: // 全撤单
						AppSettings.getInstance().showMessage("全撤单成功.");
						break;
					case 7: // 反手
						AppSettings.getInstance().showMessage("反手成功.");
						break;
				}
				break;
		}
		OrderNotifier.reportActionResponse(bo.getOrderStatus(), bo.getSide());
	}

	/**
	 * Removes the cancelled order under orderNo, the key it was found by, and tells the callbacks
	 * it exited. A closing order on a non-general code gets its reserved leg lots back, undoing
	 * the status 2 reduction. updatePosition(false) runs only when an order was found.
	 */
	private void cancelOrder(OrderRequest bo, OrderRequest masterOrder, String orderNo) {
		if(masterOrder != null) {
			masterOrder.setOrderStatus(bo.getOrderStatus());
			masterOrder.setTriggerPrice(bo.getTriggerPrice());
			tradeGear.getOrderMap().remove(orderNo);
			for(BaseTradeGearCallback callback : tradeGear.getCallbackSet()) {
				callback.onOrderExit(masterOrder);
			}
			if(masterOrder.getSide() == 2 && !InstrumentCache.isGeneralExchangeCode(masterOrder.getTradeNo())) {
				List<Tag> leags = masterOrder.getLegs();
				if(leags != null) {
					for(Tag leg : leags) {
						reducePositionCount(leg.getLabel(), -leg.getRank());
					}
				}
			}
			for(BaseTradeGearCallback callback : tradeGear.getCallbackSet()) {
				callback.updatePosition(false);
			}
		}
	}

	private void addInstrumentDoc(TradeRecord2 instrumentDoc) {
		// The first aggregate for an account id creates its list and announces onInstrumentEntry
		// to the callbacks and the gear; later aggregates are only appended.
		List<TradeRecord2> instrumentDocList = tradeGear.getInstrumentTradeDocMap().get(instrumentDoc.getAccountId());
		if (instrumentDocList == null) {
			instrumentDocList = new ArrayList<>();
			tradeGear.getInstrumentTradeDocMap().put(instrumentDoc.getAccountId(),instrumentDocList);
			for (BaseTradeGearCallback callback : tradeGear.getCallbackSet()) {
				callback.onInstrumentEntry(instrumentDoc.getAccountId());
			}
			tradeGear.onInstrumentEntry(instrumentDoc.getAccountId());
		}
		instrumentDocList.add(instrumentDoc);
	}

	private double calculateFloatingProfit(String currency) {
		// Recomputes profit for one currency from scratch. Each total-map child gets its own
		// netAmount, each aggregate gets the sum, and only the total map feeds the returned value.
		// Positions whose code is missing from InstrumentCache are skipped.
		double profit = 0;
		for(TradeOrder tradeOrder : tradeGear.getPositionMap().values()) {
			Instrument instrument = InstrumentCache.getInstrumentByCode(tradeOrder.getAccountId());
			if(instrument == null) continue;
			int rate = instrument.getVolumeMultiple();
			if(instrument.getCurrency().equals(currency)) {
				double instrumentProfit = 0;
				for(TradeOrder child : tradeOrder.getChildren()) {
					double p = 0;
					// Direction 1 earns when the latest price (margin) rises above cost. For example,
					// cost 98, latest 100, 2 lots, multiplier 10 gives 40. A latest price of 0 counts
					// as no profit.
					if(child.getDirection() == 1) {
						if(child.getMargin() == 0) {
							p = 0;
						} else {
							p = (child.getMargin() - child.getPrice()) * child.getQuantity() * rate;
						}
					} else {
						// Any other direction earns when the price falls below cost: cost 100,
						// latest 98, 2 lots and multiplier 10 give 40.
						if(child.getMargin() == 0) {
							p = 0;
						} else {
							p = (child.getPrice() - child.getMargin()) * child.getQuantity() * rate;
						}
					}
					child.setNetAmount(p);
					instrumentProfit += p;
				}
				tradeOrder.setNetAmount(instrumentProfit);
				profit += instrumentProfit;
			}
		}
		// Strategy aggregates only re-sum their children's netAmount. This works because they hold
		// the same child objects as the total map, whose loop above has just set those values.
		for(TradeOrder tradeOrder : tradeGear.getPositionMapByOrder().values()) {
			Instrument instrument = InstrumentCache.getInstrumentByCode(tradeOrder.getAccountId());
			if(instrument == null) continue;
			if(instrument.getCurrency().equals(currency)) {
				double instrumentProfit = 0;
				for(TradeOrder child : tradeOrder.getChildren()) {
					double p = child.getNetAmount();
					instrumentProfit += p;
				}
				tradeOrder.setNetAmount(instrumentProfit);
			}
		}
		return profit;
	}

	/**
	 * 按合约、策略和总持仓三级调整openCount，count为负时加回。
	 */
	private void reducePositionCount(String positionKey, int count) {
		// All three levels must exist: the child by contract label, its strategy aggregate by the
		// child's label, and the total aggregate under a key rebuilt from the strategy record's
		// account id and flags. Example: a closing leg of rank 2 lowers all three openCounts by 2
		// at status 2, and a cancel passes -2 to restore them.
		TradeOrder tradeOrder = tradeGear.getPositionMapByContract().get(positionKey);
		tradeOrder.setOpenCount(tradeOrder.getOpenCount() - count);
		TradeOrder strategyOrder = tradeGear.getPositionMapByOrder().get(tradeOrder.getLabel());
		strategyOrder.setOpenCount(strategyOrder.getOpenCount() - count);
		TradeOrder totalOrder = tradeGear.getPositionMap().get(strategyOrder.getAccountId() + strategyOrder.getDirection() + strategyOrder.getOffsetFlag() + strategyOrder.getHedgeFlag());
		totalOrder.setOpenCount(totalOrder.getOpenCount() - count);
	}

}
