/*
 * Holds a code and a name string, set in the constructor with no setters. Its a() returns 0, while
 * CodeItem and QuoteItem return 1.
 */
package com.hc.hctrader.module.trade.item;

import com.a.a.a.a.b.a_2;
import com.a.a.a.a.b.c;
import com.hc.hctrader.module.trade.model.QuoteItem;

public class CodeNameItem extends a_2<QuoteItem> implements c {
    private String code;
    private String name;

    public CodeNameItem(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    @Override
    public int a() {
        return 0;
    }

}
