package com.hc.hctrader.module.general;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.trade.FlashTradePanelFragment;
import com.hc.hctrader.module.trade.TradePanelAFragment;
import com.hc.hctrader.module.trade.TradePanelCFragment;
import com.hc.hctrader.module.trade.TradePanelEntertainmentFragment;
import com.hc.hctrader.module.trade.TradePanelMiniFragment;

public class TradePanelFactory {
    /**
     * Maps 0 to the mini panel, 1 to the A panel, 2 to the entertainment panel, 3 to the flash panel
     * and 4 to the C panel. Any other value returns null. Type 2 also sets the position display
     * mode to 1 before the fragment is created.
     */
    public static BaseTradePanel create(int type) {
        BaseTradePanel tradePanel = null;
        switch (type) {
            case 0:
                tradePanel = new TradePanelMiniFragment();
                break;
            case 1:
                tradePanel = new TradePanelAFragment();
                break;
            case 2:
                AppSettings.getInstance().setPositionDisplayMode(1);
                tradePanel = new TradePanelEntertainmentFragment();
                break;
            case 3:
                tradePanel = new FlashTradePanelFragment();
                break;
            case 4:
                tradePanel = new TradePanelCFragment();
                break;
        }
        return tradePanel;
    }
}
