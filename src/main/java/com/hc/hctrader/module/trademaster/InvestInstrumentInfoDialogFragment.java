/*
 * Shows, in a dialog, a list of per-instrument summary rows for one risk-control group whose id
 * comes from the fragment arguments. onCreate reads the id and creates a Handler. initViews then
 * binds a RecyclerView to an adapter that wraps a shared list. It fetches the rows on a background
 * executor and posts the result back through that Handler, either filling the list or showing the
 * empty view. A group id of zero or below skips the fetch, and the list is shown with no rows.
 */
package com.hc.hctrader.module.trademaster;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.general.BaseDialogFragment;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.api.RemoteApiClient;
import com.lk.api.ServiceException;
import com.lk.model.Quote;
import com.lk.jgjtrader.R;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class InvestInstrumentInfoDialogFragment extends BaseDialogFragment {
    private RecyclerView recyclerView;
    private TextView emptyView;
    private int groupId;
    private Handler handler;
    private AppSettings appSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appSettings = AppSettings.getInstance();
        // The key must match the one TradeMasterFragment uses when it builds the arguments.
        // getArguments() must be non-null, so the dialog has to be created with arguments set.
        groupId = getArguments().getInt("com.hc.hctrader.investorInstrumentInfoDialogFragment.groupId");
        // Created here on the main thread, so the Handler is bound to the main looper and the
        // runnables posted from the background fetch touch views on the UI thread.
        handler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(getActivity(), R.layout.fragment_dialog_invest_instrument_info, null);
        initViews(view);
        return view;
    }

    @Override
    public int[] getDialogMargins() {
        // The second value scales with the display factor, e.g. a scale of 2.0 gives 400 pixels.
        // The first value is always 0.
        int margin = (int) (appSettings.getScale() * 200);
        return new int[] {0, margin};
    }

    private void initViews(View view) {
        emptyView = (TextView) view.findViewById(R.id.tv_result_null);

        // The adapter keeps this very list, so addItems later appends to it and the RecyclerView
        // sees the new rows after notifyDataSetChanged.
        final List<Quote> riskGroupSummaries = new ArrayList<>();
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_invest_instrument_info);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        final InstrumentInfoAdapter adapter = new InstrumentInfoAdapter(getActivity(), riskGroupSummaries);
        recyclerView.setAdapter(adapter);

        // There is no fetch for a non-positive id: the list is made visible but stays empty, since
        // nothing is ever added to it.
        if (groupId <= 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            appSettings.execute(new Runnable() {
                @Override
                public void run() {
                    RemoteApiClient apiClient = RemoteApiClient.getInstance();
                    try {
                        // Runs on the executor thread. A null or empty result is handled in the
                        // posted runnable rather than here.
                        final List<Quote> summaries = apiClient.getRiskGroupSummary(appSettings.checkSession(getContext()), groupId);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Null and empty results both switch to the empty view and hide
                                // the list.
                                if (summaries == null || summaries.size() == 0) {
                                    emptyView.setVisibility(View.VISIBLE);
                                    recyclerView.setVisibility(View.GONE);
                                } else {
                                    adapter.addItems(summaries);
                                    adapter.notifyDataSetChanged();
                                    emptyView.setVisibility(View.GONE);
                                    recyclerView.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    } catch (IOException | JSONException | ServiceException e) {
                        Log.e(getClass().toString(), "获取风控组汇总信息失败", e);
                    }
                }
            });
        }
    }

    /**
     * Holds the list passed to its constructor and grows it only through addItems.
     */
    private class InstrumentInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<Quote> items;
        private Context context;

        public InstrumentInfoAdapter(Context context, List<Quote> items) {
            this.context = context;
            this.items = items;
        }

        public void addItems(List<Quote> items) {
            this.items.addAll(items);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Quote info = items.get(position);
            InstrumentInfoViewHolder viewHolder = (InstrumentInfoViewHolder) holder;
            NumberFormat priceFormat = TradeTextFormat.getPriceFormat();

            // Row mapping: code goes to the instrument column, volume to the direction column
            // (coloured by buy or sell with empty text passed), trade count to the volume column,
            // and price to the profit column coloured by its sign. Locale.US keeps upper-casing
            // independent of the device locale.
            viewHolder.instrumentView.setText(info.getCode().toUpperCase(Locale.US));
            viewHolder.directionView.setText(TradeTextFormat.colorizeBuyOrSell(info.getVolume(), ""));
            viewHolder.volumeView.setText(String.valueOf(info.getTradeCount()));
            viewHolder.profitView.setText(TradeTextFormat.colorizeBySignText(info.getPrice(), priceFormat.format(info.getPrice())));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated against the parent but not attached, so layout params come from the
            // RecyclerView, which adds the view itself.
            return new InstrumentInfoViewHolder(inflater.inflate(R.layout.item_invest_instrument_info, parent, false));
        }

        class InstrumentInfoViewHolder extends RecyclerView.ViewHolder {
            private TextView instrumentView;
            private TextView directionView;
            private TextView volumeView;
            private TextView profitView;

            public InstrumentInfoViewHolder(View itemView) {
                super(itemView);
                instrumentView = (TextView) itemView.findViewById(R.id.tv_instrument);
                directionView = (TextView) itemView.findViewById(R.id.tv_direction);
                volumeView = (TextView) itemView.findViewById(R.id.tv_total_volume);
                profitView = (TextView) itemView.findViewById(R.id.tv_total_profit);
            }
        }
    }
}
