/*
 * Common interface for alerts: a plain play, plus overloads taking an int and a double.
 */
package com.hc.hctrader.alert;

public interface AlertPlayer {
	void play();
	void play(int n);
	void play(double sound);

}
