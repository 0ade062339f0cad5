/*
 * Plain data holder for one row of a competition ranking: rank, account, equity, daily and total
 * profit, profit to go, limit, days taken part, status, name and province. It has no behavior
 * beyond getters and setters, and each numeric value except rank and matchDays is stored as a
 * double.
 */
package com.hc.hctrader.model;

public class CompetitionResult {
    private int rank;
    private String lkAccount;
    private double equity;
    private double dailyProfit;
    private double profitToGo;
    private double limit;
    private int matchDays;
    private String status;
    private String name;
    private String province;
    private double totalProfit;

    /**
     * Leaves every number at 0 and every string null until a setter runs.
     */
    public CompetitionResult() {
    }

    /**
     * Equity, daily profit, profit to go and limit arrive as float and are widened to double, so
     * they carry only float precision of about seven significant digits, while totalProfit comes
     * in as a double. Example: an equity of 123456.78 passed as a float is stored as 123456.78125.
     */
    public CompetitionResult(int rank, String lkAccount, float equity, float dailyProfit, float profitToGo, float limit, int matchDays, String status, String name, String province, double totalProfit) {
        this.rank = rank;
        this.lkAccount = lkAccount;
        this.equity = equity;
        this.dailyProfit = dailyProfit;
        this.profitToGo = profitToGo;
        this.limit = limit;
        this.matchDays = matchDays;
        this.status = status;
        this.name = name;
        this.province = province;
        this.totalProfit = totalProfit;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public double getTotalProfit() {
        return totalProfit;
    }

    public void setTotalProfit(double totalProfit) {
        this.totalProfit = totalProfit;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getLkAccount() {
        return lkAccount;
    }

    public void setLkAccount(String lkAccount) {
        this.lkAccount = lkAccount;
    }

    public double getEquity() {
        return equity;
    }

    public void setEquity(double equity) {
        this.equity = equity;
    }

    public double getDailyProfit() {
        return dailyProfit;
    }

    public void setDailyProfit(double dailyProfit) {
        this.dailyProfit = dailyProfit;
    }

    public double getProfitToGo() {
        return profitToGo;
    }

    public void setProfitToGo(double profitToGo) {
        this.profitToGo = profitToGo;
    }

    public double getLimit() {
        return limit;
    }

    public void setLimit(double limit) {
        this.limit = limit;
    }

    public int getMatchDays() {
        return matchDays;
    }

    public void setMatchDays(int matchDays) {
        this.matchDays = matchDays;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
