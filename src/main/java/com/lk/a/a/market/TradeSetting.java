/*
 * A TradeRecord2 that stores setting values (mode, step, threshold, limit, count, offset, a switch
 * and depth) through setters only; its profit calculation returns 0.
 */
package com.lk.a.a.market;

/**
 * 交易设置
 */
public class TradeSetting extends TradeRecord2 {
    private static final long serialVersionUID = -6670340631647234686L;

    private int mode;
    private short step; // 处理步骤
    private int threshold;
    private int limit; // 上限
    private int count; // 方案数量
    private int offset;
    private boolean enabled;
    private int depth;

    /**
     * Starts with multiplier 3, where TradeOrder starts with 1.
     */
    public TradeSetting() {
        setMultiplier(3);
    }

    /**
     * Ignores the quote and returns 0 without touching any field.
     */
    @Override
    public double calculateProfit(Order quote) {
        return 0;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setStep(short step) {
        this.step = step;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }
}
