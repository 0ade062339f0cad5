/*
 * Holds a price, label, volume and unit, each set once in the constructor with no setters. Price
 * and volume are doubles with no rounding or range checks. a() returns 1.
 */
package com.hc.hctrader.module.trade.model;

import com.a.a.a.a.b.c;

public class QuoteItem implements c {
    private double price;
    private String label;
    private double volume;
    private String unit;

    public QuoteItem(double price, String label, double volume, String unit) {
        this.price = price;
        this.label = label;
        this.volume = volume;
        this.unit = unit;
    }

    public double getPrice() {
        return price;
    }

    public String getLabel() {
        return label;
    }

    public double getVolume() {
        return volume;
    }

    public String getUnit() {
        return unit;
    }

    @Override
    public int a() {
        return 1;
    }
}
