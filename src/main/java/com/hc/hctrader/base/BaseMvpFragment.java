/*
 * Fragment base that gets its presenter and model from TypeUtils by generic argument position on
 * creation, then attaches both with this fragment as the view.
 */
package com.hc.hctrader.base;

import android.os.Bundle;

import com.hc.hctrader.BaseFragment;
import com.hc.hctrader.base.mvp.MvpModel;
import com.hc.hctrader.base.mvp.MvpPresenter;
import com.hc.hctrader.base.mvp.MvpView;
import com.lk.base.quote.util.TypeUtils;

public abstract class BaseMvpFragment<P extends MvpPresenter,M extends MvpModel> extends BaseFragment implements MvpView{
	
	protected P presenter;
	protected M model;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Index 0 selects the P argument and index 1 the M argument.
        presenter = (P)TypeUtils.getTypeArgument(this, 0);
        model = (M)TypeUtils.getTypeArgument(this, 1);

        presenter.attach(model, this);
    }

}
