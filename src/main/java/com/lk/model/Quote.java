package com.lk.model;

/**
 * Per-instrument summary of a risk group (2008): code = instrument, volume = direction,
 * tradeCount = total volume, price = total floating profit.
 */
public class Quote {
	private String code;
	private int volume;
	private int tradeCount;
	private double price;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public int getTradeCount() {
		return tradeCount;
	}

	public void setTradeCount(int tradeCount) {
		this.tradeCount = tradeCount;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}
}
