/*
 * Empty abstract base extending BaseMvpFragment, adding no members.
 */
package com.hc.hctrader.module.query.mvp;

import com.hc.hctrader.base.BaseMvpFragment;

public abstract class QueryBaseFragment extends BaseMvpFragment {

}
