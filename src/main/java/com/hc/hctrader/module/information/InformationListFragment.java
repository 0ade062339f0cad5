/*
 * Lists notification entries in a pull-to-refresh ListView and opens InformationDialogFragment on
 * a tapped row. It loads the first page of 20 on first creation and appends further pages on
 * load-more. Queries run inside AppSettings.execute, and adapter changes are posted back through
 * the handler. The hint view serves both as the empty-state message and as a retry button. As an
 * InstrumentInfo the fragment reports the notification_priv label and its navigation drawer
 * resources.
 */
package com.hc.hctrader.module.information;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hc.hctrader.BaseFragment;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.custom.SuperRefreshLayout;
import com.hc.hctrader.module.general.InstrumentInfo;
import com.hc.hctrader.util.TradeTextFormat;
import com.hc.hctrader.util.ViewUtils;
import com.lk.model.Execution;
import com.lk.jgjtrader.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class InformationListFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, SuperRefreshLayout.OnRefreshListener, InstrumentInfo {

    private SuperRefreshLayout refreshLayout;
    private ListView listView;
    private Handler handler = new Handler();
    private InformationAdapter adapter;
    /**
     * A single loader instance, so its loading flag covers every load-more request.
     */
    private LoadMoreTask loader = new LoadMoreTask();
    private View hintView;
    private View rootView;
    private AppSettings dataManager = AppSettings.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        // The inflated view is cached across onCreateView calls. A returning fragment detaches it
        // from its old parent and reuses it with its adapter and data, so the initial refresh runs
        // only on first inflation.
        if (rootView != null) {
            view = ViewUtils.detachFromParent(rootView);
        } else {
            rootView = inflater.inflate(R.layout.fragment_information, container, false);
            refreshLayout = (SuperRefreshLayout) rootView.findViewById(R.id.refresh_layout);
            refreshLayout.setSuperRefreshLayoutListener(this);
            hintView = rootView.findViewById(R.id.hint);
            hintView.setOnClickListener(this);

            listView = (ListView)rootView.findViewById(R.id.refresh);
            adapter = new InformationAdapter();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            // Posted to the layout so the spinner and first query start from its message queue
            // rather than during inflation.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                    onRefresh();
                }
            });

            view = rootView;
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Redraws on every resume and shows the hint only while the adapter is empty.
     */
    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
        hintView.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int headerCount = listView.getHeaderViewsCount();
        int footerCount = listView.getFooterViewsCount();
        int count = listView.getCount();
        // Converts the ListView position into a data index, which must lie after the header views
        // and before the footer views. E.g. with one header, 20 rows and one footer (count 22),
        // positions 1 to 20 pass and map to indices 0 to 19.
        if ((position + 1) > headerCount && (position + 1) <= (count - footerCount)) {
            // When the dialog closes, the list redraws and the hint is recomputed.
            InformationDialogFragment dialog = (InformationDialogFragment)new InformationDialogFragment().setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    adapter.notifyDataSetChanged();
                    hintView.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
                }
            });

            Bundle b = new Bundle();
            // The whole adapter list is passed as the dialog's data, with the tapped row as start
            // index, so the dialog can page from there.
            b.putSerializable(InformationDialogFragment.EXTRA_DATA, adapter.getItems());
            b.putInt(InformationDialogFragment.EXTRA_START_INDEX, position - headerCount);
            dialog.setArguments(b);
            dialog.show(getActivity().getSupportFragmentManager(), "");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hint:
                onRefresh();
                break;
        }
    }

    /**
     * This is the same key the dialog checks in the session's topic flags before showing anything.
     */
    @Override
    public String getLabel() {
        return "notification_priv";
    }

    /**
     * getCount2 returns the drawer string resource id, getIndex the drawer selector drawable id,
     * and getKind the constant 50.
     */
    @Override
    public int getCount2() {
        return R.string.navigation_drawer_information;
    }

    @Override
    public int getIndex() {
        return R.drawable.selector_navigation_drawer_information;
    }

    @Override
    public short getKind() {
        return 50;
    }

    /**
     * Turns load-more off, then within dataManager.execute re-syncs unread ids and reads the first
     * page of 20. The results replace the adapter contents through the handler. The return value
     * of syncUnread is not used.
     */
    @Override
    public void onRefresh() {
        refreshLayout.setLoadMore(false);
        dataManager.execute(new Runnable() {
            @Override
            public void run() {
                InformationRepository.syncUnread();
                final List<Execution> items = InformationRepository.queryInformation(getActivity(), 0, 20);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.getItems().clear();
                        adapter.getItems().addAll(items);
                        adapter.notifyDataSetChanged();
                        hintView.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
                        refreshLayout.finishRefresh();
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Posted to the list so it runs after the new rows are laid out
                                // and getLastVisiblePosition is current. Load-more is enabled when
                                // a full page of 20 arrived or rows lie below the visible ones.
                                // E.g. 5 entries all visible (count 5, last visible 4) leave it
                                // off.
                                refreshLayout.setLoadMore(adapter.getCount() >= 20 || listView.getCount() - listView.getFooterViewsCount() > listView.getLastVisiblePosition() + 1 );
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void onLoadMore() {
        loader.tryStart();
    }

    /**
     * Keeps load-more requests from overlapping. tryStart is synchronized and sets loading before
     * queueing, and loading is cleared only in the posted completion, so a second pull while one
     * is in flight returns false and is ignored.
     */
    private class LoadMoreTask implements Runnable {
        private boolean loading;

        // 正在加载时不重复提交
        public synchronized boolean tryStart() {
            boolean result = true;
            if (loading) {
                result = false;
            } else {
                loading = true;
                dataManager.execute(this);
            }
            return result;
        }

        @Override
        public void run() {
            // With no rows there is nothing to page from, but the spinner is still finished and
            // the flag cleared. Otherwise the next page starts one past the last entry's
            // getFilledQty().
            if (adapter.getCount() != 0) {
                Execution information = adapter.getItemAt(adapter.getCount() - 1);
                int offset = information.getFilledQty() + 1;

                final List<Execution> items = InformationRepository.queryInformation(getActivity(), offset, 20);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.getItems().addAll(items);
                        adapter.notifyDataSetChanged();
                        refreshLayout.finishRefresh();
                        loading = false;
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.finishRefresh();
                        loading = false;
                    }
                });
            }
        }
    }

    /**
     * Keeps its data in an ArrayList, so getItems can go straight into a Bundle as a Serializable.
     */
    private class InformationAdapter extends BaseAdapter {

        private ArrayList<Execution> items;

        public InformationAdapter() {
            items = new ArrayList<>(20);
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public ArrayList<Execution> getItems() {
            return items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public Execution getItemAt(int position) {
            return items.get(position);
        }

        /**
         * Ids are simply positions.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InformationItemHolder holder;
            View view;
            // A new row creates a holder whose root view carries the holder as its tag, and
            // recycled rows already have one. Both paths then take the holder from the tag.
            if (null == convertView) {
                holder = new InformationItemHolder(getActivity());
                view = holder.rootView;
            } else {
                view = convertView;
            }
            holder = (InformationItemHolder) view.getTag();
            Execution information = getItemAt(position);
            holder.bind(information);
            return view;
        }
    }

    /**
     * Inflates item_information itself, tags the root with this holder, and keeps its own date
     * format.
     */
    static class InformationItemHolder {
        SimpleDateFormat dateFormat;
        TextView titleView;
        TextView contentView;
        TextView dateView;
        View rootView;

        public InformationItemHolder(Context context) {
            rootView = View.inflate(context, R.layout.item_information, null);
            rootView.setTag(this);
            dateFormat = TradeTextFormat.dateTimeFormat();
            titleView = (TextView) rootView.findViewById(R.id.title);
            contentView = (TextView) rootView.findViewById(R.id.content);
            dateView = (TextView) rootView.findViewById(R.id.date);
        }

        public void bind(Execution information) {
            titleView.setText(information.getSymbol());
            String text = information.getAccount();
            if (text != null) {
                text = text.trim();
            }
            contentView.setText(text);
            dateView.setText(dateFormat.format(information.getTradeTime()));

            boolean enabled;
            // Entries flagged by isHedged(), which the dialog and detail page set when showing
            // them, draw with disabled views; the rest stay enabled.
            if (!information.isHedged()) {
                enabled = true;
            } else {
                enabled = false;
            }
            titleView.setEnabled(enabled);
            contentView.setEnabled(enabled);
            dateView.setEnabled(enabled);
        }
    }
}
