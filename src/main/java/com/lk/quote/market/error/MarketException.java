/*
 * Checked exception that keeps its message in its own field and returns it from getMessage.
 */
package com.lk.quote.market.error;

public class MarketException extends Exception {
	private static final long serialVersionUID = 8032393603051039313L;
	private String message;
	
	public MarketException(String message) {
		this.message = message;
	}
	@Override
	public String getMessage() {
		return message;
	}
}
