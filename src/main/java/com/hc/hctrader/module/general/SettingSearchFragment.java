/*
 * Feeds the search list from the session's instrument map, with one unit per product code. A code
 * counts as marked when app settings hold a volume for that code with _1 appended.
 */
package com.hc.hctrader.module.general;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.SearchUnit;
import com.lk.a.a.market.Instrument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 搜索商品代码的Fragment，商品自选的搜索从商品取数据
 */
public class SettingSearchFragment extends SearchFragment {


    @Override
    public List<SearchUnit> loadUnits() {
        Map<String, Instrument> instrumentMap = (Map<String, Instrument>) app.checkSession(getContext()).getAttribute("com.lk.lktrader.instrument_map");
        List<SearchUnit> units = new ArrayList<SearchUnit>();
        Set<String> codes = instrumentMap.keySet();

        // Keys are visited in the map's own order. When several instruments share a product code,
        // the first one reached is kept and later ones are dropped.
        for (String code : codes) {
            SearchUnit unit = new SearchUnit();
            unit.setName(instrumentMap.get(code).getScName());
            unit.setInstrumentId(instrumentMap.get(code).getCode());
            unit.setCode(instrumentMap.get(code).getProductCode());
            if (!containsUnit(unit, units)) {
                units.add(unit);
            }
        }

        return units;
    }

    @Override
    public boolean isMarked(String code) {
        AppSettings settings = AppSettings.getInstance();
        // The settings key is the code plus _1; for example, AU becomes AU_1.
        return settings.hasInstrumentVolume(code + "_1");
    }

    /**
     * A linear scan by code, so building the list costs quadratic time in the number of
     * instruments.
     */
    private boolean containsUnit(SearchUnit unit, List<SearchUnit> units) {
        boolean have = false;
        for (SearchUnit r : units) {
            if (r.getCode().equals(unit.getCode())) {
                have = true;
                break;
            }
        }
        return have;
    }
}
