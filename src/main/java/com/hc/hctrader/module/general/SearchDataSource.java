/*
 * Supplies the full list of search units and reports whether a given code is marked.
 */
package com.hc.hctrader.module.general;

import com.hc.hctrader.model.SearchUnit;

import java.util.List;

/**
 * 搜索商品的数据源
 */
public interface SearchDataSource {
    List<SearchUnit> loadUnits();

    boolean isMarked(String code);
}
