/*
 * Builds search units from the instrument map stored in the session, keeping one unit per product
 * code. A code counts as marked when flash-trade parameters exist for that code with "1" appended.
 */
package com.hc.hctrader.module.general;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.SearchUnit;
import com.lk.a.a.market.Instrument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FlashSearchFragment extends SearchFragment {

    @Override
    public List<SearchUnit> loadUnits() {
        // Read as a raw Map from a session attribute; each key is used only to look up its
        // Instrument.
        Map instrumentMap = (Map) app.checkSession(getContext()).getAttribute("com.lk.lktrader.instrument_map");
        List<SearchUnit> result = new ArrayList<>();
        for (String key : (Set<String>) instrumentMap.keySet()) {
            SearchUnit unit = new SearchUnit();
            unit.setName(((Instrument) instrumentMap.get(key)).getScName());
            unit.setInstrumentId(((Instrument) instrumentMap.get(key)).getCode());
            unit.setCode(((Instrument) instrumentMap.get(key)).getProductCode());
            // The first instrument seen for each product code wins, so which one is kept depends
            // on the map's iteration order.
            if (!containsUnit(unit, result)) {
                result.add(unit);
            }
        }
        return result;
    }

    @Override
    public boolean isMarked(String code) {
        return AppSettings.getInstance().hasFlashTradeParams(code + "1");
    }

    /**
     * Compares product codes by a linear scan, so building the list costs one scan of the result
     * per instrument.
     */
    private boolean containsUnit(SearchUnit unit, List<SearchUnit> data) {
        boolean flag = false;
        for (SearchUnit searchUnit : data) {
            if (searchUnit.getCode().equals(unit.getCode())) {
                flag = true;
                break;
            }
        }
        return flag;
    }
}
