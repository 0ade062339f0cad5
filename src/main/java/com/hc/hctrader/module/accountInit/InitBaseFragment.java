/*
 * Base type for account setup steps, so the host dialog can set both button labels.
 */
package com.hc.hctrader.module.accountInit;

import com.hc.hctrader.BaseFragment;

public abstract class InitBaseFragment<T extends InitBaseFragment> extends BaseFragment {
    public abstract T setButtonLabels(String leftLabel, String rightLabel);
}
