/*
 * Pairs a volumes array with a prices array, storing and returning the caller's references as
 * given.
 */
package com.lk.a.a.market;

public class PriceArrays {
	private double[] volumes;
	private double[] prices;
	
	public double[] getPrices() {
		return prices;
	}
	
	public void setPrices(double[] prices) {
		this.prices = prices;
	}
	public double[] getVolumes() {
		return volumes;
	}
	public void setVolumes(double[] volumes) {
		this.volumes = volumes;
	}
}
