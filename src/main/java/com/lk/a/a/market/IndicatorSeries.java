/*
 * Groups eight double arrays for one series (open, high, low, close, volume, amount, average and
 * upperBand); nothing is computed here.
 */
package com.lk.a.a.market;

public class IndicatorSeries {
	/**
	 * Each setter keeps the caller's array reference rather than a copy, and each getter hands out
	 * that same reference, so a write through either side changes what every holder sees. Nothing
	 * checks that the arrays are non-null or share a common length.
	 */
	private double[] open;     
	private double[] high;
	private double[] low;
	private double[] close;
	private double[] volume;
	private double[] amount;
	private double[] average;
	private double[] upperBand;
	
	public double[] getOpen() {
		return open;
	}
	public void setOpen(double[] open) {
		this.open = open;
	}
	public double[] getHigh() {
		return high;
	}
	public void setHigh(double[] high) {
		this.high = high;
	}
	public double[] getLow() {
		return low;
	}
	public void setLow(double[] low) {
		this.low = low;
	}
	public double[] getClose() {
		return close;
	}
	public void setClose(double[] close) {
		this.close = close;
	}
	public double[] getVolume() {
		return volume;
	}
	public void setVolume(double[] volume) {
		this.volume = volume;
	}
	public double[] getAmount() {
		return amount;
	}
	public void setAmount(double[] amount) {
		this.amount = amount;
	}
	public double[] getAverage() {
		return average;
	}
	public void setAverage(double[] average) {
		this.average = average;
	}
	public double[] getUpperBand() {
		return upperBand;
	}
	public void setUpperBand(double[] upperBand) {
		this.upperBand = upperBand;
	}
}
