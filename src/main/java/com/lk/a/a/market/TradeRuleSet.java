/*
 * Holds a master on/off switch and a map of per-variety trade rules built from JSON by parse.
 * parse reads the third element of a JSON array, takes its enabled flag and walks its
 * trade_rule_details array. Each entry becomes a TradeRule keyed by its upper-cased variety, with
 * integer profit and loss limits, a diff, a fixed volume and boolean switches read from strings.
 * On malformed JSON the error is logged and whatever was parsed so far is kept.
 */
package com.lk.a.a.market;

import com.hc.hctrader.util.AppLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 风控规则
 */
public class TradeRuleSet {

    /**
     * Stays false unless parse finds enabled equal to the string "1".
     */
    private boolean enabled = false;
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Map<String, TradeRule> getRules() {
        return rules;
    }

    public void setRules(Map<String, TradeRule> rules) {
        this.rules = rules;
    }

    /**
     * Null on a set built with new; parse installs a HashMap before reading any JSON, so parsed
     * sets never return null here.
     */
    private Map<String, TradeRule> rules;

    /**
     * A non-static inner class, so each rule belongs to an enclosing TradeRuleSet and is created
     * as ruleSet.new TradeRule(). Nothing here checks that lower limits stay below upper ones.
     */
    public class TradeRule {
        private String variety;
        private int profitUpper;
        private int profitLowerLimit;
        private int lossUpperLimit;
        private int lossLowerLimit;
        private int diff;
        private boolean diffEnabled = false;
        private int fixedProfitLimit;
        private int fixedLossLimit;
        private boolean fixedLimitEnabled = false;
        private boolean editEnabled = false;
        private boolean fixedVolumeEnabled = false;

        public String getVariety() {
            return variety;
        }

        public void setVariety(String variety) {
            this.variety = variety;
        }

        public int getProfitUpper() {
            return profitUpper;
        }

        public void setProfitUpper(int profitUpper) {
            this.profitUpper = profitUpper;
        }

        public int getProfitLowerLimit() {
            return profitLowerLimit;
        }

        public void setProfitLowerLimit(int profitLowerLimit) {
            this.profitLowerLimit = profitLowerLimit;
        }

        public int getLossUpperLimit() {
            return lossUpperLimit;
        }

        public void setLossUpperLimit(int lossUpperLimit) {
            this.lossUpperLimit = lossUpperLimit;
        }

        public int getLossLowerLimit() {
            return lossLowerLimit;
        }

        public void setLossLowerLimit(int lossLowerLimit) {
            this.lossLowerLimit = lossLowerLimit;
        }

        public void setDiff(int diff) {
            this.diff = diff;
        }


        public int getDiff() {
            return diff;
        }

        public void setFixedProfitLimit(int fixedProfitLimit) {
            this.fixedProfitLimit = fixedProfitLimit;
        }

        public int getFixedProfitLimit() {
            return fixedProfitLimit;
        }

        public void setFixedLossLimit(int fixedLossLimit) {
            this.fixedLossLimit = fixedLossLimit;
        }

        public int getFixedLossLimit() {
            return fixedLossLimit;
        }

        public void setFixedVolume(int fixedVolume) {
            this.fixedVolume = fixedVolume;
        }

        private int fixedVolume;

        public boolean isDiffEnabled() {
            return diffEnabled;
        }

        public void setDiffEnabled(boolean diffEnabled) {
            this.diffEnabled = diffEnabled;
        }

        public boolean isFixedLimitEnabled() {
            return fixedLimitEnabled;
        }

        public void setFixedLimitEnabled(boolean fixedLimitEnabled) {
            this.fixedLimitEnabled = fixedLimitEnabled;
        }

        public void setEditEnabled(boolean editEnabled) {
            this.editEnabled = editEnabled;
        }

        public boolean isEditEnabled() {
            return editEnabled;
        }

        public void setFixedVolumeEnabled(boolean fixedVolumeEnabled) {
            this.fixedVolumeEnabled = fixedVolumeEnabled;
        }

        public boolean isFixedVolumeEnabled() {
            return fixedVolumeEnabled;
        }

        public int getFixedVolume() {
            return fixedVolume;
        }
    }

    /**
     * A null argument gives a disabled set with an empty map. Otherwise the JSON must be an array
     * whose element at index 2 is an object with enabled and trade_rule_details. If either is
     * missing, a JSONException is thrown, logged and swallowed, leaving whatever was set before
     * the failure.
     */
    public static TradeRuleSet parse(String json) {
        TradeRuleSet ruleSet = new TradeRuleSet();
        Map<String, TradeRule> rules = new HashMap<String, TradeRuleSet.TradeRule>();
        ruleSet.setRules(rules);
        if (json != null) {
            try {
                JSONObject jsonObject = new JSONArray(json).getJSONObject(2);
                ruleSet.setEnabled("1".equals(jsonObject.getString("enabled")));
                JSONArray jItems = jsonObject.getJSONArray("trade_rule_details");
                for (int i = 0; i < jItems.length(); i++) {
                    jsonObject = jItems.getJSONObject(i);
                    TradeRule rule = ruleSet.new TradeRule();
                    // Locale.US keeps the upper-casing independent of the device locale. Entries
                    // whose upper-cased varieties match replace earlier ones, so "cu" then "CU"
                    // leaves only the second.
                    rule.setVariety(jsonObject.optString("variety").toUpperCase(Locale.US));
                    // Numeric fields use optInt with default 0, so an absent or non-numeric value
                    // becomes 0 instead of failing the parse.
                    rule.setDiff(jsonObject.optInt("diff", 0));
                    // Flags read this way are true only for the exact string "1"; an absent key
                    // defaults to "0" and so gives false.
                    rule.setDiffEnabled("1".equals(jsonObject.optString("diff_enabled", "0")));
                    // This flag is true when fixed_limit_enabled is "0" or absent, and false for
                    // "1" or any other value.
                    rule.setFixedLimitEnabled("0".equals(jsonObject.optString("fixed_limit_enabled", "0")));
                    rule.setFixedLossLimit(jsonObject.optInt("fixed_loss_limit", 0));
                    rule.setFixedProfitLimit(jsonObject.optInt("fixed_profit_limit", 0));
                    rule.setLossLowerLimit(jsonObject.optInt("loss_lower_limit", 0));
                    rule.setLossUpperLimit(jsonObject.optInt("loss_upper_limit", 0));
                    rule.setProfitLowerLimit(jsonObject.optInt("profit_lower_limit", 0));
                    rule.setProfitUpper(jsonObject.optInt("profit_upper_limit", 0));
                    rule.setEditEnabled("1".equals(jsonObject.optString("edit_enabled", "0")));
                    rule.setFixedVolumeEnabled("1".equals(jsonObject.optString("fixed_volume_enabled", "0")));
                    rule.setFixedVolume(jsonObject.optInt("fixed_volume", 0));
                    rules.put(rule.getVariety(), rule);
                }
            } catch (JSONException e) {
                // Catches only JSONException; the logged message is empty and the partly built set
                // is still returned.
                AppLog.errorWithThrowable("", e);
            }
        }
        return ruleSet;
    }
}
