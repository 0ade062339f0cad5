/*
 * Hosts one query screen chosen by the launch intent: start packs a mode and a key into extras,
 * and onCreate reads the mode to add a trade-query fragment (mode 0) or an order-query fragment
 * (mode 1) built with that key. The added fragment is kept as the ActionCallbacks target. initPage
 * installs a custom action bar whose search button calls onConfirm, whose share button calls
 * onCancel, and whose back button finishes the activity. The title is derived from the same two
 * extras, where a key of 0 means present records and any other key means history.
 */
package com.hc.hctrader.module.query.mvp;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.hc.hctrader.BaseActivity;
import com.hc.hctrader.base.BaseMvpFragment;
import com.hc.hctrader.module.query.ActionCallbacks;
import com.hc.hctrader.module.query.mvp.order.QueryOrderFragment;
import com.hc.hctrader.module.query.mvp.trade.QueryTradeFragment;
import com.hc.hctrader.util.FragmentUtils;
import com.lk.jgjtrader.R;

public class QueryActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Launches the activity. The mode selects the fragment and the title, and the key is handed to
     * the fragment and picks present or history wording.
     */
    public static void start(Context context, int mode, int key) {
        Intent startIntent = new Intent(context, QueryActivity.class);
        startIntent.putExtra("query_mode", mode);
        startIntent.putExtra("com.hc.hctrader.module.query.key", key);

        context.startActivity(startIntent);
    }

    /**
     * The loaded fragment seen through ActionCallbacks, so action-bar clicks reach it. It is set
     * only when loadFragment actually adds a fragment.
     */
    private ActionCallbacks queryFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_empty);
        loadFragment();
    }

    private void loadFragment() {
        if(getIntent() != null) {
            int mode = getIntent().getIntExtra("query_mode", 0);
            BaseMvpFragment fragment = null;
            // Only modes 0 and 1 produce a fragment; any other mode leaves fragment null and
            // nothing is added to layout_container.
            switch(mode) {
                case 0:
                    fragment = QueryTradeFragment.newInstance(getIntent().getIntExtra("com.hc.hctrader.module.query.key", 0));
                    break;
                case 1:
                    fragment = QueryOrderFragment.newInstance(getIntent().getIntExtra("com.hc.hctrader.module.query.key", 0));
                    break;
            }

            if(fragment != null) {
                // The cast requires the chosen fragment to implement ActionCallbacks, otherwise it
                // throws ClassCastException.
                queryFragment = (ActionCallbacks) fragment;
                FragmentUtils.addFragment(getSupportFragmentManager(), fragment, R.id.layout_container);
            }
        }
    }

    @Override
    protected void initPage() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_query);

        // These ids come from actionbar_query, so the lookups work only after setCustomView above.
        ImageButton backBtn = (ImageButton) findViewById(R.id.actionbar_settlement_back);
        TextView title = (TextView) findViewById(R.id.actionbar_query_title_text);
        ImageButton searchBtn = (ImageButton) findViewById(R.id.actionbar_query_icon_search);
        View shareBtn = findViewById(R.id.actionbar_query_icon_share);

        shareBtn.setOnClickListener(this);
        searchBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);

        if(getIntent() != null) {
            title.setText(getTitleText());
        }
    }

    /**
     * Picks the title resource from mode and key. For example, mode 1 with key 2 gives
     * query_order_history, and mode 0 with key 0 gives query_trade_present. An unknown mode
     * returns the empty string.
     */
    private String getTitleText() {
        String text = "";
        int mode = getIntent().getIntExtra("query_mode", 0);
        int flag_liveOrHistory = getIntent().getIntExtra("com.hc.hctrader.module.query.key", 0);
        switch(mode) {
            case 0:
                text = (flag_liveOrHistory == 0) ?
                        getResources().getString(R.string.query_trade_present) :
                        getResources().getString(R.string.query_trade_history);
                break;
            case 1:
                text = (flag_liveOrHistory == 0) ?
                        getResources().getString(R.string.query_order_present) :
                        getResources().getString(R.string.query_order_history);
                break;
            case 2:
                text = getResources().getString(R.string.query_capital_change);
                break;
            case 3:
                text = getResources().getString(R.string.query_settlement);
                break;
        }

        return text;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.actionbar_query_icon_search:
                queryFragment.onConfirm();
                break;
            case R.id.actionbar_query_icon_share:
                queryFragment.onCancel();
                break;
            case R.id.actionbar_settlement_back:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e("aaaaa", "" + requestCode);
    }
}
