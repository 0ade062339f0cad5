package com.hc.hctrader.module.tradelive;

import android.content.Context;
import android.util.SparseArray;

import com.hc.hctrader.base2.AppSettings;

/**
 * The traders followed in trade live, by user id. They live in the session's listener table,
 * where InvestorListFragment puts each loaded TradeAccount.
 */
public class TradeManager {

    private static TradeManager instance;
    private static int positionMode = 1;

    private final Context context;

    private TradeManager(Context context) {
        this.context = context;
    }

    public static synchronized TradeManager getInstance(Context context) {
        if (instance == null) {
            instance = new TradeManager(context.getApplicationContext());
        }
        return instance;
    }

    public SparseArray<TradeAccount> getTraders() {
        return AppSettings.getInstance().checkSession(context).getListeners();
    }

    /**
     * The position list mode last chosen in a trader's position page: 1 by order, else by contract.
     */
    public static void setPositionMode(int mode) {
        positionMode = mode;
    }
}
