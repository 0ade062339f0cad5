/*
 * Builds a search unit for each stored instrument code that the instrument cache can resolve, and
 * marks codes found in the "FAVLIST" exchange list.
 */
package com.hc.hctrader.module.general;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.SearchUnit;
import com.lk.a.a.market.Instrument;
import com.lk.base.quote.util.InstrumentCache;

import java.util.ArrayList;
import java.util.List;

public class InstrumentSearchFragment extends SearchFragment {

    @Override
    public List<SearchUnit> loadUnits() {
        List<String> codes = AppSettings.getInstance().getInstrumentCodeList();
        List<SearchUnit> result = new ArrayList<>();
        for (String code : codes) {
            Instrument instrument = InstrumentCache.getInstrumentByCode(code);
            // Codes missing from the cache are skipped without notice, so the result can be
            // shorter than the code list.
            if (instrument != null) {
                SearchUnit unit = new SearchUnit();
                unit.setName(instrument.getScName());
                unit.setInstrumentId(instrument.getCode());
                // Both the instrument id and the code are set to the instrument code, unlike the
                // flash search, which uses the product code.
                unit.setCode(instrument.getCode());
                result.add(unit);
            }
        }
        return result;
    }

    @Override
    public boolean isMarked(String code) {
        return AppSettings.getInstance().getExchangeList("FAVLIST").contains(code);
    }
}
