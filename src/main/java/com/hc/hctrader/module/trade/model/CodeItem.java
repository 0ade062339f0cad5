/*
 * Holds one code string; a() returns 1, like QuoteItem and unlike the 0 from the item classes.
 */
package com.hc.hctrader.module.trade.model;

import com.a.a.a.a.b.c;

public class CodeItem implements c {
    private String code;

    public CodeItem(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    @Override
    public int a() {
        return 1;
    }
}
