package com.lk.trade.core.util;

import com.lk.a.a.market.KLine;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.Portfolio;
import com.lk.a.a.market.TradeOrder;
import com.lk.base.quote.util.ResponseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decoders of the account-load and K-line replies. The reply layouts, shared with ResponseParser,
 * are written down in ResponseParser's class comment; the data of each reply is {@code c[2][1]}.
 * <p>
 * A position lot (2195 row: label, instrument, direction, pos_type, hedge_flag, volume, open_price,
 * last_price, commission, position_profit, open_time) lands in {@link TradeOrder} as AccountLoader and
 * OrderReturnHandler read it: label and exchange = the lot label (the key closing legs name),
 * accountId and code = instrument, offsetFlag = position type, quantity and openCount = volume,
 * price = open price, margin = last price (TradeRecord2 keeps the latest price there), profit =
 * position profit; the map is keyed by the label. A lot's or a position's strategy comes with the
 * 2013 orders, as a strategy row (cond_type 8 under the lot label, or 7), which
 * BaseTradeGear.initTradeStrategy applies once the positions are merged.
 */
public class JsonParser {

	/**
	 * 2012 capital rows, keyed by account name ("BASE" and each currency).
	 */
	public static Map<String, Portfolio> parseCapitals(String content) throws JSONException {
		Map<String, Portfolio> map = new HashMap<String, Portfolio>();
		for (Portfolio capital : ResponseParser.toCapitals(new JSONArray(content).getJSONArray(2).getJSONArray(1))) {
			map.put(capital.getAccountName(), capital);
		}
		return map;
	}

	/**
	 * One frame of the 2195 position stream; the end frame (no data) gives an empty map.
	 */
	public static Map<String, TradeOrder> parsePositions(String content) throws JSONException {
		JSONArray status = new JSONArray(content).getJSONArray(2);
		Map<String, TradeOrder> map = new HashMap<String, TradeOrder>();
		JSONArray rows = status.length() > 1 ? status.getJSONArray(1) : new JSONArray();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			TradeOrder lot = new TradeOrder();
			lot.setLabel(row.getString("label"));
			lot.setExchange(row.getString("label"));
			lot.setAccountId(row.getString("instrument"));
			lot.setCode(row.getString("instrument"));
			lot.setDirection(row.getInt("direction"));
			lot.setOffsetFlag(row.optInt("pos_type"));
			lot.setHedgeFlag(row.optInt("hedge_flag"));
			lot.setQuantity(row.getInt("volume"));
			lot.setOpenCount(row.getInt("volume"));
			lot.setPrice(row.getDouble("open_price"));
			lot.setMargin(row.optDouble("last_price"));
			lot.setCommission(row.optDouble("commission"));
			lot.setProfit(row.optDouble("position_profit"));
			lot.setCreateTime(row.optLong("open_time") / 1000);
			map.put(lot.getLabel(), lot);
		}
		return map;
	}

	/**
	 * 2013 order rows, keyed by the server order id.
	 */
	public static Map<String, OrderRequest> parseOrders(String content) throws JSONException {
		Map<String, OrderRequest> map = new HashMap<String, OrderRequest>();
		JSONArray status = new JSONArray(content).getJSONArray(2);
		JSONArray rows = status.length() > 1 ? status.getJSONArray(1) : new JSONArray();
		for (int i = 0; i < rows.length(); i++) {
			OrderRequest order = ResponseParser.toOrder(rows.getJSONObject(i));
			map.put(order.getSymbol2(), order);
		}
		return map;
	}

	public static List<KLine> parseDayKLines(String content) throws JSONException {
		return ResponseParser.parseKlines(content);
	}

	public static List<KLine> parseMinuteKLines(String content) throws JSONException {
		return ResponseParser.parseKlines(content);
	}
}
