/*
 * Fetches a peak for one position. processData reads the number at [2][1][0] of the JSON array
 * reply, divides it by the instrument's divide rate, stores the result as the order's weight,
 * passes it to the gear and sets the order's sequence to 2. onError logs the reason and resets the
 * sequence to 0.
 */
package com.hc.hctrader.handler;

import com.hc.hctrader.model.BaseTradeGear;
import com.hc.hctrader.util.AppLog;
import com.lk.base.quote.Response;
import com.lk.quote.market.callback.AbstractProcessingCallback;
import com.lk.a.a.market.TradeOrder;
import com.lk.base.quote.util.InstrumentCache;

import org.json.JSONArray;

public class PeakTraceTask extends AbstractProcessingCallback {
	
	private TradeOrder tradeOrder;
	private BaseTradeGear tradeGear;

	public PeakTraceTask(TradeOrder tradeOrder, BaseTradeGear tradeGear) {
		super("获取峰值失败");
		this.tradeOrder = tradeOrder;
		this.tradeGear = tradeGear;
	}
	
	@Override 
	public void processData(Response response) throws Exception {
		int partCount = InstrumentCache.getInstrumentByCode(tradeOrder.getAccountId()).getDivideRate();
		JSONArray messages = new JSONArray(response.getContent());
		// Example: a raw value of 12345 with a divide rate of 100 gives 123.45.
		double peak = messages.getJSONArray(2).getJSONArray(1).getDouble(0) / partCount;
		if(tradeOrder != null) {
			tradeOrder.setWeight(peak);
			tradeGear.populatePositionWithTraceStrategy(tradeOrder, peak);
			tradeOrder.setSequence(2);
		}
	}
	
	@Override 
	public void onError(String reason, Exception e) {
		AppLog.error(reason);
		tradeOrder.setSequence(0);
	}
	
}
