/*
 * Shows one Execution passed in the launching intent as a detail page, then records it as read.
 * getSymbol supplies the title, getTradeTime the date and getAccount the body. The read flag is
 * set on the in-memory object and written through InformationRepository.markRead inside
 * appManager.execute.
 */
package com.hc.hctrader.module.information;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.hc.hctrader.BaseBizActivity;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.model.Execution;
import com.lk.jgjtrader.R;

import java.util.Date;

public class DetailedInformationActivity extends BaseBizActivity {

    private int informationId;
    private TextView titleView;
    private TextView dateView;
    private TextView contentView;

    /**
     * bindViews must run before loadData, which writes into the bound TextViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detaile_information);
        bindViews();
        loadData();
    }

    /**
     * Replaces the action bar content with the actionbar_register layout and shows only that
     * custom view.
     */
    @Override
    protected void initPage() {
        // 设置Custom View模式,并且设置自定义的View.
        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.actionbar_register);
        // 只显示自定义View
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    /**
     * With no extra under this key the page stays empty and nothing is marked read. A null trade
     * time leaves the date view untouched.
     */
    private void loadData() {
        Execution information = (Execution) getIntent()
                .getSerializableExtra("com.hc.hctrader.module.information.DetailedInformationActivity.DATA");
        if (information != null) {
            titleView.setText(information.getSymbol());
            final Date tradeTime = information.getTradeTime();
            if (tradeTime != null) {
                dateView.setText(TradeTextFormat.dateTimeFormat().format(tradeTime));
            }
            contentView.setText(information.getAccount());
            // setHedged(true) sets the flag that list rows use to draw an entry with disabled
            // views. The id is kept in a field so the Runnable can read it.
            information.setHedged(true);
            informationId = information.getTradeId();
            appManager.execute(new Runnable() {
                @Override
                public void run() {
                    InformationRepository.markRead(DetailedInformationActivity.this, informationId, true);
                }
            });
        }
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.title);
        dateView = (TextView) findViewById(R.id.date);
        contentView = (TextView) findViewById(R.id.content);
    }

    /**
     * Finishes the activity; its (View) signature fits a layout onClick handler.
     */
    public void back(View view) {
        finish();
    }
}
