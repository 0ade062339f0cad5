package com.hc.hctrader.model;

import java.util.Map;

/**
 * Currency table of the account (2201): the base currency and, for every currency code and for
 * "BASE", its rate to the base currency.
 */
public class CurrencyInfo {
	private String baseCurrency;
	private Map<String, Double> currencyExchangeRateMap;

	public String getBaseCurrency() {
		return baseCurrency;
	}

	public void setBaseCurrency(String baseCurrency) {
		this.baseCurrency = baseCurrency;
	}

	public Map<String, Double> getCurrencyExchangeRateMap() {
		return currencyExchangeRateMap;
	}

	public void setCurrencyExchangeRateMap(Map<String, Double> currencyExchangeRateMap) {
		this.currencyExchangeRateMap = currencyExchangeRateMap;
	}
}
