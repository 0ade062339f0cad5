/*
 * Looks up instruments, margin rates and commission rates from maps stored as attributes on the
 * active session, and sorts exchange IDs into two groups. Every lookup resolves the session
 * through session(), so data filled in by a later login is used once the connection holds a
 * session. Margin and commission lookups first resolve the instrument code to its Instrument. They
 * then build a key from its product code and read a per-month array at index delivery month minus
 * one.
 */
package com.lk.base.quote.util;

import android.util.SparseArray;

import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.Session;
import com.lk.a.a.market.IndicatorSeries;
import com.lk.a.a.market.Instrument;
import com.lk.a.a.market.PriceArrays;
import com.hc.hctrader.base2.AppSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * 缓存常用的信息
 */
public class InstrumentCache {
    private static Map<String, Object> cache = new HashMap<String, Object>();
    /**
     * The session when the class loads. Attributes are read on every call from the connection's
     * current session (a login after a failed one fills a new Session), or from this one while
     * there is none.
     */
    private static Session s = AppSettings.getInstance().checkSession(AppSettings.getInstance().getContext());

    /**
     * Prefers the connection manager's session and falls back to the one captured at class load
     * only when the manager returns null.
     */
    private static Session session() {
        Session current = ConnectionManager.getInstance().getSession();
        return current != null ? current : s;
    }

    public static Instrument getInstrumentByCode(String code) {
        @SuppressWarnings("unchecked")
        Map<String, Instrument> instr = (Map<String, Instrument>) session().getAttribute("com.lk.lktrader.instrument_map");

        // Yields null when the code has no entry in the map.
        return instr.get(code);
    }

    public static Instrument getInstrumentById(int id) {
        @SuppressWarnings("unchecked")
        SparseArray<Instrument> instr = (SparseArray<Instrument>) session().getAttribute("com.lk.lktrader.instrument_id_map");

        // SparseArray.get returns null for an id with no entry.
        return instr.get(id);
    }

    public static double getInitialMargin(String instrumentCode, int direction) {
        @SuppressWarnings("unchecked")
        Map<String, IndicatorSeries> margin = (Map<String, IndicatorSeries>) session().getAttribute("com.lk.lktrader.margin_map");
        Instrument i = getInstrumentByCode(instrumentCode);

        if (i != null) {
            // The key is the product code with the direction number appended as text, so product
            // "ab" with direction 1 gives "ab1". The open series holds one value per delivery
            // month, so delivery month 3 reads index 2.
            double[] prices = margin.get(i.getProductCode() + direction).getOpen();
            // A series without open values yields 0 instead of indexing.
            if (prices == null)
                return 0;
            else
                return prices[i.getDeliveryMonth() - 1];
        } else {
            return 0;
        }
    }

    public static double getMaintenanceMargin(String instrumentCode, int direction) {
        @SuppressWarnings("unchecked")
        Map<String, IndicatorSeries> margin = (Map<String, IndicatorSeries>) session().getAttribute("com.lk.lktrader.margin_map");
        Instrument i = getInstrumentByCode(instrumentCode);

        if (i != null) {
            // Uses the same key as getInitialMargin, but the value is read from the high series.
            double[] prices = margin.get(i.getProductCode() + direction).getHigh();
            if (prices == null)
                return 0;
            else
                return prices[i.getDeliveryMonth() - 1];
        } else {
            return 0;
        }
    }

    public static boolean isGeneralExchange(Instrument i) {
        if (i != null) {
            String code = i.getExchangeId();

            // True for any exchange ID other than the four listed; the comparison is exact and
            // case-sensitive.
            return !code.equals("CFFEX") && !code.equals("DCE") && !code.equals("SHFE") && !code.equals("CZCE");
        } else {
            return false;
        }
    }

    /**
     * Same test as isGeneralExchange after resolving the code; an unknown code gives false.
     */
    public static boolean isGeneralExchangeCode(String instrumentCode) {
        Instrument i = getInstrumentByCode(instrumentCode);

        if (i != null) {
            String code = i.getExchangeId();

            return !code.equals("CFFEX") && !code.equals("DCE") && !code.equals("SHFE") && !code.equals("CZCE");
        } else {
            return false;
        }
    }

    public static String mapExchange(String exchange) {
        // Passes the four listed IDs through unchanged and maps every other value to "EXGL", so
        // the result equals the input exactly when isGeneralExchange would be false for that ID.
        return (exchange.equals("CFFEX") || exchange.equals("DCE") || exchange.equals("SHFE") || exchange.equals("CZCE")) ? exchange : "EXGL";
    }

    public static double[] getCommission(String instrumentCode, int direction, int side, int openClose) {
        Instrument i = getInstrumentByCode(instrumentCode);

        @SuppressWarnings("unchecked")
        Map<String, PriceArrays> commission = (Map<String, PriceArrays>) session().getAttribute("com.lk.lktrader.commission_map");

        // Any failure lands in the catch and gives {0, 0}. This covers an unknown code (null
        // instrument), a missing key, or a delivery month past the array end.
        try {
            PriceArrays d = commission.get(commissionKey(i.getProductCode(), direction, side, openClose));
            // Element 0 comes from the prices array and element 1 from the volumes array, both at
            // delivery month minus one.
            return new double[]{d.getPrices()[i.getDeliveryMonth() - 1], d.getVolumes()[i.getDeliveryMonth() - 1]};
        } catch (Exception e) {
            return new double[]{0, 0};
        }
    }

    private static String commissionKey(String productCode, int direction, int side, int openClose) {
        // Direction 1 picks an entry key by side alone and ignores openClose. Any other direction
        // picks an exit key by side and by whether openClose is 2. For example, direction 0, side
        // 1 and openClose 3 give "exit_pre_bull".
        String t = direction == 1 ? (side == 1 ? "entry_bull" : "entry_bear") : (side == 1 ? (openClose == 2 ? "exit_bull" : "exit_pre_bull") : (openClose == 2 ? "exit_bear" : "exit_pre_bear"));

        return productCode + t;
    }
}
