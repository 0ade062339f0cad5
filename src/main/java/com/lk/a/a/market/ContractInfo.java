/*
 * Holds a contract's name, market id, minimum and maximum quantity and a remark as a plain mutable
 * bean; each value is stored exactly as passed to its setter, so any validation belongs to the
 * caller.
 */
package com.lk.a.a.market;

/**
 * 合约
 */
public class ContractInfo {
    private String contractName;
    private int marketId;
    /**
     * Nothing here enforces minQty <= maxQty; setting either bound leaves the other unchanged.
     */
    private int minQty;
    private int maxQty;
    private String remark;

    public int getMinQty() {
        return minQty;
    }

    public void setMinQty(int minQty) {
        this.minQty = minQty;
    }

    public void setMaxQty(int maxQty) {
        this.maxQty = maxQty;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setContractName(String name) {
        contractName = name;
    }

    public String getContractName() {
        return contractName;
    }

    public void setMarketId(int marketId) {
        this.marketId = marketId;
    }

    public int getMarketId() {
        return marketId;
    }
}
