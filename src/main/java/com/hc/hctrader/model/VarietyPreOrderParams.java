/*
 * Mutable holder of three int settings: trigger condition, execute condition and amount. The
 * constructor sets all three at once, and the setters change them one at a time.
 */
package com.hc.hctrader.model;

public class VarietyPreOrderParams {
    private int triggerCondition;
    private int executeCondition;
    private int amount;

    /**
     * Stores the values exactly as given, with no range checks, so callers must supply valid codes
     * and amounts.
     */
    public VarietyPreOrderParams(int triggerCondition, int executeCondition, int amount) {
        this.triggerCondition = triggerCondition;
        this.executeCondition = executeCondition;
        this.amount = amount;
    }

    public int getTriggerCondition() {
        return triggerCondition;
    }

    public void setTriggerCondition(int triggerCondition) {
        this.triggerCondition = triggerCondition;
    }

    public int getExecuteCondition() {
        return executeCondition;
    }

    public void setExecuteCondition(int executeCondition) {
        this.executeCondition = executeCondition;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
