/*
 * Converts stop-profit and stop-loss settings between a TradeStrategy and the string fields of
 * TradeRecord2, OrderRequest and TradeOrder. The profit value goes in brokerName with its price
 * text in tag, and the loss value goes in note with its price text in symbol. applyStrategyType
 * and applyLimits write a strategy out and pick maxLevel from the strategy type; mapStrategyType
 * reverses that mapping for types 0 to 4. The three build methods read the strings back, dividing
 * by the instrument's divide rate and parsing the text toPriceText produces. updatePriceLevels
 * copies a request onto an order, derives its stop and fee prices and registers or removes the
 * order as a market listener.
 */
package com.hc.hctrader.util;

import android.util.Log;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.core.action.TradeServiceHolder;
import com.hc.hctrader.model.BaseTradeGear;
import com.hc.hctrader.model.TradeStrategy;
import com.lk.base.quote.Session;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.TradeOrder;
import com.lk.a.a.market.TradeRecord2;
import com.lk.base.quote.util.InstrumentCache;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class StrategyHelper{
	
	/**
	 * Each check is an early exit, so a request counts as active only if its status is not 6,
	 * timeInForce differs from triggerPrice, priority is not 7 and offsetFlag2 is 0.
	 */
	public static boolean isOrderActive(OrderRequest req) {
        switch (req.getOrderStatus()) {
            case 6:
            	return false;
        }
    	if(req.getTimeInForce() - req.getTriggerPrice() == 0) {
            return false;
        }
        
        if(req.getPriority() == 7) {
        	return false;
        }
    	if(req.getOffsetFlag2() != 0) {
    		return false;
    	}
    	return true;
	}
	
	/**
	 * Builds a new map and leaves the input untouched; keeps only entries whose offsetFlag2 is 1
	 * or 2, under the same key, and returns an empty map when nothing matches.
	 */
	public static Map<String, OrderRequest> filterStrategyEntries(Map<String, OrderRequest> variants){
        Map<String, OrderRequest> entries = new HashMap<>();
        
        for(Map.Entry<String, OrderRequest> entry : variants.entrySet()){
        	OrderRequest variant = entry.getValue();
        	if(variant.getOffsetFlag2() == 1 ||
        			variant.getOffsetFlag2() == 2){
        		entries.put(entry.getKey().toString(), variant);
        	}
        }
        
        return entries;
	}
	
	/**
	 * 转换执行方式描述
	 * */
	public static String toPriceText(TradeStrategy strategy, String instrument){
		// Produces the price text that the build methods parse back. Type 1 scales the fixed price
		// up by the divide rate and formats it as an integer, e.g. price 3.5 with divide rate 100
		// gives "350". Types 2 and 3 give array-shaped text with a bare first token, e.g.
		// "[ask_bid_price,2.0]". Unknown types give an empty string.
		String price = "";
		switch (strategy.getPricingType()){
		case 0:
			price = "last_price";
			break;
		case 1:
			price = TradeTextFormat.getIntegerFormat().format(InstrumentCache.getInstrumentByCode(instrument).getDivideRate() * strategy.getPrice());
			break;
		case 2:
			price = "[ask_bid_price,"+strategy.getPrice()+"]";
			break;
		case 3:
			price = "[r_ask_bid_price,"+strategy.getPrice()+"]";
			break;
		default:
			break;
		}
		return price;
	}

	/**
	 * 设置止盈止损
	 * */
	public static void applyLimits(TradeRecord2 variant, TradeStrategy strategy){
		InstrumentCache.getInstrumentByCode(variant.getAccountId()).getDivideRate();
		
		// A zero limit clears both the value and its price text, so zero means no limit; profit
		// and loss share the strategy's one pricing setting.
		if(strategy.getProfitLimit() != 0){
			variant.setBrokerName(String.valueOf(strategy.getProfitLimit()));
			// 执行方式
			variant.setTag(toPriceText(strategy, variant.getAccountId()));
			
		}else{
			variant.setBrokerName(null);
			variant.setTag(null);
		}
		if(strategy.getLossLimit() != 0){
			
			variant.setNote(""+strategy.getLossLimit());
			variant.setSymbol(toPriceText(strategy, variant.getAccountId()));
		}else{
			variant.setNote(null);
			variant.setSymbol(null);
		}
	}
	
	/**
	 * Picks the message by comparing the request with the order's current priority, brokerName and
	 * note. It therefore has to run before updatePriceLevels, which copies the request's values
	 * onto the order. When the order has no label, only a request with priority 7 shows anything:
	 * no request limits means deleted, no order limits means created, and otherwise set unless the
	 * status is 6.
	 */
	public static void showResultToast(OrderRequest req8, TradeOrder order){
		if(order.getLabel() != null){
			if(order.getPriority() == 0){
				if(req8.getPriority() == 8){
					AppSettings.getInstance().showMessage("策略创建成功");
				}
			}else{
				if(req8.getPriority() == 0){
					AppSettings.getInstance().showMessage("策略删除成功");
				}else{
					AppSettings.getInstance().showMessage("策略设置成功");
				}
			}
		}else{
			if(req8.getPriority() == 7){
				if(req8.getBrokerName() == null && req8.getNote() == null){
					AppSettings.getInstance().showMessage("策略删除成功");
				}else{
					if(order.getBrokerName() == null && order.getNote() == null){
						AppSettings.getInstance().showMessage("策略创建成功");
					}else{
						if(req8.getOrderStatus() != 6){
							AppSettings.getInstance().showMessage("策略设置成功");
						}
					}
				}
			}
		}
	}

	/**
	 * The fields copied first are then read back from the order, so every branch below uses the
	 * request's maxLevel and limit strings. The order's own price and direction are kept, except
	 * in case 5.
	 */
	public static void updatePriceLevels(final OrderRequest req8, TradeOrder order){
		order.setPriority(req8.getPriority());
		order.setMaxLevel(req8.getMaxLevel());
		order.setBrokerName(req8.getBrokerName());
		order.setTag(req8.getTag());
		order.setNote(req8.getNote());
		order.setSymbol(req8.getSymbol());
		
		int side = req8.getStrategyId();
		Session session = AppSettings.getInstance().checkSession(AppSettings.getInstance().getContext());
		BaseTradeGear gear;
		// The gear comes from a session attribute for the login user and otherwise from the
		// session's listener list indexed by strategyId.
		if(BaseTradeGear.isLoginUser(side)){
			gear = (BaseTradeGear)session.getAttribute("com.lk.lktrader.trade_gear");
		}else{
			gear = (BaseTradeGear)session.getListeners().get(side);
		}
		
		// Priority 0 or status 6 clears both levels; for maxLevel 5 it also zeroes the market
		// value and stops market updates for the order.
		if(order.getPriority() == 0 || req8.getOrderStatus() == 6){
			order.setStopPrice(0.0);
			order.setBrokerName(null);
			order.setFee(0.0);
			order.setNote(null);
			
			if(order.getMaxLevel() == 5){
				order.setMarketValue(0.0);
				gear.removeMarketListener(order);
			}
		}else{
			// maxLevel 0 returns before any stop or fee is derived, so those keep their previous
			// values.
			if(order.getMaxLevel() == 0){
				return;
			}
			
            int scaling = InstrumentCache.getInstrumentByCode(req8.getAccount()).getDivideRate();
			
			switch (order.getMaxLevel()){
			// Offsets are in scaled units from the order price: with price 10, brokerName "50" and
			// scaling 100, direction 1 gives stop 10.5, and note "30" gives fee 9.7. The other
			// direction mirrors the signs.
			case 1:
				if(order.getDirection() == 1){
					order.setStopPrice(order.getBrokerName() == null ? 0:Double.valueOf(order.getBrokerName())/scaling + order.getPrice());
					order.setFee(order.getNote() == null ? 0:order.getPrice() - Double.valueOf(order.getNote())/scaling);
				}else{
					order.setStopPrice(order.getBrokerName() == null ? 0:order.getPrice() - Double.valueOf(order.getBrokerName())/scaling);
					order.setFee(order.getNote() == null ? 0:order.getPrice() + Double.valueOf(order.getNote())/scaling);
				}
				break;
			// Absolute levels, only rescaled, e.g. "1050" with scaling 100 gives 10.5.
			case 2:
				order.setStopPrice(order.getBrokerName() == null ? 0:Double.valueOf(order.getBrokerName())/scaling);
				order.setFee(order.getNote() == null ? 0:Double.valueOf(order.getNote())/scaling);
				break;
			case 3:
				// 百分之几
				InstrumentCache.getInstrumentByCode(order.getExchange()).getPriceTick();
				// Values are fractions of the price: brokerName "0.1" at price 20 gives stop 22
				// for direction 1, or 18 for the other direction.
				if(order.getDirection() == 1){
					order.setStopPrice(order.getBrokerName() == null ? 0:Double.valueOf(order.getBrokerName())*order.getPrice() + order.getPrice());
					order.setFee(order.getNote() == null ? 0:order.getPrice() - Double.valueOf(order.getNote()) * order.getPrice());
				}else{
					order.setStopPrice(order.getBrokerName() == null ? 0:order.getPrice() - Double.valueOf(order.getBrokerName())*order.getPrice());
					order.setFee(order.getNote() == null ? 0:order.getPrice() + Double.valueOf(order.getNote()) * order.getPrice());
				}
				break;
			case 4:
				// Parses the trailing array written by applyStrategyType. optInt gives 0 when the
				// third element is missing, so the order only gets market updates and a limits
				// fetch once that element is 1. A parse error shows a message but the fee below is
				// still computed.
				if(order.getBrokerName() != null){
					try{
						// 格式：[触发点,止盈点,是否已触发]
						JSONArray array = new JSONArray(order.getBrokerName());
						order.setWeight((float)array.getDouble(0)/scaling);
						order.setTargetPrice((float)array.getDouble(1)/scaling);
						order.setSelected(array.optInt(2) == 1);
						
						if(order.isSelected()){
							
							gear.addMarketListener(order);
							TradeServiceHolder.getInstance().fetchLimitsAction(order, gear);
						}
						
						if(order.getDirection() == 1){
							order.setStopPrice(order.getPrice() + order.getTargetPrice());
						}else{
							order.setStopPrice(order.getPrice() - order.getTargetPrice());
						}
					}catch (JSONException e) {
						AppSettings.getInstance().showError("跟踪止盈策略持仓赋值出错", e);
					}
				}else{
					// Without trailing data the stop is cleared and market updates for the order
					// are stopped.
					order.setStopPrice(0.0);
					gear.removeMarketListener(order);
				}
				
				if(order.getDirection() == 1){
					order.setFee(order.getNote() == null ? 0:order.getPrice() - Double.valueOf(order.getNote())/scaling);
				}else{
					order.setFee(order.getNote() == null ? 0:order.getPrice() + Double.valueOf(order.getNote())/scaling);
				}
				break;
			case 5:
				// The scaled loss value overwrites the order's own price before it is registered
				// for market updates; without one, the market value is zeroed and the order
				// unregistered.
				if(req8.getNote() != null){
					order.setPrice(Float.valueOf(req8.getNote())/scaling);
					gear.addMarketListener(order);
					TradeServiceHolder.getInstance().fetchLimitsAction(order, gear);
				}else{
					order.setMarketValue(0.0);
					gear.removeMarketListener(order);
				}
				break;
			}
		}
	}

	public static void applyStrategyType(TradeStrategy strategy, TradeRecord2 variant){
		InstrumentCache.getInstrumentByCode(variant.getAccountId()).getDivideRate();
		
		String source;
		// Types 0 to 4 map to maxLevel 2, 1, 3, 4 and 5, which mapStrategyType inverts. Type 2
		// writes the same fields as applyLimits. Any other type leaves the record unchanged.
		switch (strategy.getStrategyType()){
		case 0:
			variant.setMaxLevel(2);
			applyLimits(variant, strategy);
			break;
		case 1:
			variant.setMaxLevel(1);
			applyLimits(variant, strategy);
			break;
		case 2:
			variant.setMaxLevel(3);
			if(strategy.getProfitLimit() != 0){
				variant.setBrokerName(String.valueOf(strategy.getProfitLimit()));
				// 执行方式
				variant.setTag(toPriceText(strategy, variant.getAccountId()));
			}else{
				variant.setBrokerName(null);
				variant.setTag(null);
			}
			if(strategy.getLossLimit() != 0){
				variant.setNote(String.valueOf(strategy.getLossLimit()));
				// 执行方式
				variant.setSymbol(toPriceText(strategy, variant.getAccountId()));
			}else{
				variant.setNote(null);
				variant.setSymbol(null);
			}
			break;
		case 3:
			variant.setMaxLevel(4);
			// 格式：[触发点,止盈点,0]
			if(strategy.getStrategyThreshold() != 0){
				source = "["+strategy.getStrategyThreshold()+","
				+strategy.getProfitLimit()+","
				+"0]";
				
				variant.setTickSize(strategy.getStrategyThreshold());
				variant.setLotStep(strategy.getProfitLimit());

				variant.setBrokerName(source);
				variant.setTag(toPriceText(strategy, variant.getAccountId()));
			}else{
				variant.setBrokerName(null);
				variant.setTag(null);
			}
			if(strategy.getLossLimit() != 0){
				variant.setNote(""+strategy.getLossLimit());
				// 执行方式
				variant.setSymbol(toPriceText(strategy, variant.getAccountId()));
			}else{
				variant.setNote(null);
				variant.setSymbol(null);
			}
			break;
		case 4:
			// Only the loss side is written; brokerName and tag keep whatever they held.
			variant.setMaxLevel(5);
			if(strategy.getLossLimit() != 0){
				variant.setNote(""+strategy.getLossLimit());
				// 执行方式
				variant.setSymbol(toPriceText(strategy, variant.getAccountId()));
			}else{
				variant.setNote(null);
				variant.setSymbol(null);
			}
			break;
		}
	}
	
	/**
	 * Returns null when brokerName is null. Levels 1 and 2 are divided by the divide rate, level 3
	 * is used raw, level 4 comes from tickSize and lotStep, and level 5 sets no profit.
	 */
	public static TradeStrategy buildProfitStrategy(TradeRecord2 record){
		TradeStrategy strategy = null;
		String marketSymbol;
		
		if(record.getBrokerName() != null){
			strategy = new TradeStrategy();
			strategy.setStrategyType(mapStrategyType(record.getMaxLevel()));
			
            int scaling = InstrumentCache.getInstrumentByCode(record.getAccountId()).getDivideRate();
            
            switch (record.getMaxLevel()){
            case 1:
            case 2:
            	marketSymbol = record.getBrokerName();
	            strategy.setProfitLimit(Float.valueOf(marketSymbol)/scaling);
	            break;
            case 3:
            	marketSymbol = record.getBrokerName();
                strategy.setProfitLimit(Float.valueOf(marketSymbol));
                break;
            case 4:
            	strategy.setStrategyThreshold(record.getTickSize());
            	strategy.setProfitLimit(record.getLotStep());
                break;
            }
            
            float price;
            int pricingType;
			// Integer.valueOf only tests that the tag is whole-number text, e.g. "350" with
			// scaling 100 gives type 1 and price 3.5. Decimal text fails that test and goes to the
			// other branches. An array tag gives type 2 when its first element is ask_bid_price
			// and type 3 otherwise, with getInt truncating 2.0 to 2. Any text that cannot be
			// parsed ends as type 0 and price 0.
			try{
				Integer.valueOf(record.getTag());
				price = Float.valueOf(record.getTag()) / scaling;
				pricingType = 1;
			}catch (NumberFormatException e){
				if("last_price".equals(record.getTag())){
					pricingType = 0;
					price = 0;
				}else{
					pricingType = 0;
					price = 0;
					try{
						JSONArray array = new JSONArray(record.getTag());
						if("ask_bid_price".equals(array.getString(0))){
							pricingType = 2;
						}else{
							pricingType = 3;
						}
						price = array.getInt(1);
					}catch (JSONException e1){
						Log.e("解析执行方式出错",e.toString());
					}
				}
			}
			strategy.setPricingType(pricingType);
            strategy.setPrice(price);
        }
        return strategy;
	}

	/**
	 * Mirrors buildProfitStrategy using note and symbol; levels 1, 2, 4 and 5 are divided by the
	 * divide rate and level 3 is used raw.
	 */
	public static TradeStrategy buildLossStrategy(TradeRecord2 record){
		TradeStrategy strategy = null;
		String marketSymbol;
		
		if(record.getNote() != null){
			strategy = new TradeStrategy();
			strategy.setStrategyType(mapStrategyType(record.getMaxLevel()));
            int scaling = InstrumentCache.getInstrumentByCode(record.getAccountId()).getDivideRate();
            
            switch (record.getMaxLevel()){
            case 1:
            case 2:
            	marketSymbol = record.getNote();
                strategy.setLossLimit(Float.valueOf(marketSymbol)/scaling);
                break;
            case 3:
            	marketSymbol = record.getNote();
                strategy.setLossLimit(Float.valueOf(marketSymbol));
                break;
            case 4:
                marketSymbol = record.getNote();
                strategy.setLossLimit(Float.valueOf(marketSymbol)/scaling);
                break;
            case 5:
            	marketSymbol = record.getNote();
                strategy.setLossLimit(Float.valueOf(marketSymbol)/scaling);
                break;
            }
            
            int pricingType;
            float price;
            try{
				Integer.valueOf(record.getSymbol());
				price = Float.valueOf(record.getSymbol()) / scaling;
				pricingType = 1;
			}catch (NumberFormatException e){
				if("last_price".equals(record.getSymbol())){
					pricingType = 0;
					price = 0;
				}else{
					pricingType = 0;
					price = 0;
					try{
						JSONArray array = new JSONArray(record.getSymbol());
						if("ask_bid_price".equals(array.getString(0))){
							pricingType = 2;
						}else{
							pricingType = 3;
						}
						price = array.getInt(1);
					}catch (JSONException e1){
						Log.e("解析执行方式出错",e1.toString());
					}
				}
			}
            strategy.setPricingType(pricingType);
            strategy.setPrice(price);
        }
        return strategy;
	}
	
	/**
	 * Builds one strategy holding both limits, or returns null when both are null. Level 3 values
	 * are divided by 100 here, e.g. "5" gives 0.05, while buildProfitStrategy and
	 * buildLossStrategy keep them raw.
	 */
	public static TradeStrategy buildStrategy(OrderRequest req8){
		TradeStrategy strategy = null;
		String source;
		
		if(req8.getBrokerName() != null || req8.getNote() != null){
			strategy = new TradeStrategy();
			strategy.setStrategyType(mapStrategyType(req8.getMaxLevel()));
			
            int scaling = InstrumentCache.getInstrumentByCode(req8.getAccount()).getDivideRate();
            
            switch (req8.getMaxLevel()){
            case 1:
            case 2:
            	if(req8.getBrokerName() != null){
	            	source = req8.getBrokerName();
	                strategy.setProfitLimit(Float.valueOf(source)/scaling);
            	}
            	if(req8.getNote() != null){
	            	source = req8.getNote();
	                strategy.setLossLimit(Float.valueOf(source)/scaling);
            	}
                break;
            case 3:
            	if(req8.getBrokerName() != null){
	            	source = req8.getBrokerName();
	                strategy.setProfitLimit(Float.valueOf(source)/100);
            	}
            	if(req8.getNote() != null){
	            	source = req8.getNote();
	                strategy.setLossLimit(Float.valueOf(source)/100);
            	}
                break;
            case 4:
            	
            	// A JSON error is logged and leaves the threshold and profit unset, while the loss
            	// is still read.
            	if(req8.getBrokerName() != null){
                    try {
                        JSONArray array = new JSONArray(req8.getBrokerName());
                        strategy.setStrategyThreshold((float)array.getDouble(0) / scaling);
                        strategy.setProfitLimit((float)array.getDouble(1) / scaling);
                    } catch (JSONException e) {
                    	Log.e("未知跟踪止盈格式：",e.getMessage());
                    }
            	}
            	if(req8.getNote() != null){
	            	source = req8.getNote();
	                strategy.setLossLimit(Float.valueOf(source)/scaling);
            	}
                break;
            case 5:
            	if(req8.getNote() != null){
	            	source = req8.getNote();
	                strategy.setLossLimit(Float.valueOf(source)/scaling);
            	}
                break;
            }
            String marketSymbol;
            // Only one price text is parsed for both limits: tag is used unless it is null or
            // empty, then symbol.
            if(req8.getTag() == null || "".equals(req8.getTag())){
            	marketSymbol = req8.getSymbol();
            }else{
            	marketSymbol = req8.getTag();
            }
            int pricingType;
            float price;
            try{
				Integer.valueOf(marketSymbol);
				price = Float.valueOf(marketSymbol) / scaling;
				pricingType = 1;
			}catch (NumberFormatException e){
				if("last_price".equals(marketSymbol)){
					pricingType = 0;
					price = 0;
				}else{
					pricingType = 0;
					price = 0;
					try{
						JSONArray array = new JSONArray(marketSymbol);
						if("ask_bid_price".equals(array.getString(0))){
							pricingType = 2;
						}else{
							pricingType = 3;
						}
						price = array.getInt(1);
					}catch (JSONException e1){
						price = 0;
						Log.e("解析执行方式对手价出错",e.toString());
					}
				}
			}
            
            strategy.setPricingType(pricingType);
            strategy.setPrice(price);
        }
        return strategy;
	}

	/**
	 * Maps maxLevel back to strategy type; maxLevel 1, 0 and any unlisted value give type 1.
	 */
	private static int mapStrategyType(int type){
		switch (type){
		case 2:
			return 0;
		case 3:
			return 2;
		case 4:
			return 3;
		case 5:
			return 4;
		default:
			return 1;
		}
	}
}
