/*
 * Mutable holder of three int trade settings: price type, volume and price level. The constructor
 * sets them together, and the setters adjust each one later.
 */
package com.hc.hctrader.model;

public class VarietyTradeParams {
    private int priceType;
    private int volume;
    private int priceLevel;

    /**
     * Values are stored unchecked, so a zero or negative volume passes through unchanged.
     */
    public VarietyTradeParams(int priceType, int volume, int priceLevel) {
        this.priceType = priceType;
        this.volume = volume;
        this.priceLevel = priceLevel;
    }

    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getPriceLevel() {
        return priceLevel;
    }

    public void setPriceLevel(int priceLevel) {
        this.priceLevel = priceLevel;
    }
}
