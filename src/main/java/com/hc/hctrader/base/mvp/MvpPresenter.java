/*
 * Presenter base that holds the model and view given through attach.
 */
package com.hc.hctrader.base.mvp;

public abstract class MvpPresenter<M, V> {

    protected M model;
    protected V view;

    public void attach(M model, V view){
        this.model = model;
        this.view = view;
    }

}
