/*
 * Read-only after construction: a contract code with price, volume and last settlement, optionally
 * with sell price, buy price and a position difference.
 */
package com.hc.hctrader.model;

public class TradeInfo {
    private String text;//合约号
    private double price;
    private int volume;
    private double lastSettlement;

    private double sellPrice;
    private double buyPrice;
    private int positionDifference;//委托盘盘差量,可以为负

    /**
     * Leaves sellPrice, buyPrice and positionDifference at 0, which readers cannot tell apart from
     * a real zero.
     */
    public TradeInfo(String text, double price, int volume, double lastSettlement) {
        this.text = text;
        this.price = price;
        this.volume = volume;
        this.lastSettlement = lastSettlement;
    }

    public TradeInfo(String text, double price, int volume, double lastSettlement, double sellPrice, double buyPrice, int positionDifference) {
        this.text = text;
        this.price = price;
        this.volume = volume;
        this.lastSettlement = lastSettlement;
        this.sellPrice = sellPrice;
        this.buyPrice = buyPrice;
        this.positionDifference = positionDifference;
    }

    public int getPositionDifference() {
        return positionDifference;
    }

    public double getSellPrice() {
        return sellPrice;
    }

    public double getBuyPrice() {
        return buyPrice;
    }

    public String getText() {
        return text;
    }

    public double getPrice() {
        return price;
    }

    public int getVolume() {
        return volume;
    }

    public double getLastSettlement() {
        return lastSettlement;
    }
}
