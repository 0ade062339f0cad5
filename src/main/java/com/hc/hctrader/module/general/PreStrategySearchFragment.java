/*
 * Fills the search list with the instruments stored in the session under a fixed attribute key,
 * keeping one entry per product code. Entries are marked when AppSettings reports a pre-strategy
 * for their code.
 */
package com.hc.hctrader.module.general;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.SearchUnit;
import com.lk.a.a.market.Instrument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PreStrategySearchFragment extends SearchFragment {

    @Override
    public List<SearchUnit> loadUnits() {
        Map<String, Instrument> instrumentMap = (Map<String, Instrument>) app.checkSession(getContext()).getAttribute(
                "com.lk.lktrader.instrument_map");
        List<SearchUnit> units = new ArrayList<>();

        Set<String> keys = instrumentMap.keySet();

        // Units are built in the map's key iteration order. The first instrument seen for a
        // product code wins, and later ones with the same code are dropped.
        for (String instrumentCode : keys) {
            SearchUnit unit = new SearchUnit();
            unit.setName(instrumentMap.get(instrumentCode).getScName());
            unit.setInstrumentId(instrumentMap.get(instrumentCode).getCode());
            // The unit's code is the product code, not the instrument code, and isDuplicate
            // compares only this field.
            unit.setCode(instrumentMap.get(instrumentCode).getProductCode());
            unit.setInstrument(instrumentMap.get(instrumentCode));

            if (!isDuplicate(unit, units)) {
                units.add(unit);
            }
        }

        return units;
    }

    @Override
    public boolean isMarked(String code) {
        return AppSettings.getInstance().hasPreStrategy(code);
    }

    /**
     * Checks by linear scan, so building the list costs time quadratic in the number of
     * instruments.
     */
    private boolean isDuplicate(SearchUnit u2, List<SearchUnit> units) {
        for (SearchUnit unit : units) {
            if (unit.getCode().equals(u2.getCode())) {
                return true;
            }
        }

        return false;
    }
}
