/*
 * Shows a quote table for the instruments of one of six tabs, one of them a favourites list that
 * can be reordered and edited. Tab clicks and onStart load the tab's instruments from app into
 * items and itemsByCode, which hold the same Order objects, and MarketAdapter renders items
 * through bindRow. The symbols on screen are kept in visibleCodes and requested through
 * subscribeCodes on scroll, sort, resume, a repeating timer and EventBus events. onRecentMarket
 * merges each returned quote into the matching Order and repaints only that row if it is visible.
 * Edit mode animates the rows, and the adapter's swap, move-to-top and remove animations rewrite
 * items and persist the order through saveItems.
 */
package com.hc.hctrader.module.market;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hc.hctrader.BaseFragment;
import com.hc.hctrader.module.custom.DragListView;
import com.hc.hctrader.module.custom.LKHorizontalScrollView;
import com.hc.hctrader.module.general.InstrumentInfo;
import com.hc.hctrader.module.general.InstrumentSearchFragment;
import com.hc.hctrader.module.general.SearchFragment;
import com.hc.hctrader.util.TradeTextFormat;
import com.hc.values.BooleanValue;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.MarketListener;
import com.lk.a.a.market.DepthLevel;
import com.lk.a.a.market.Instrument;
import com.lk.a.a.market.Order;
import com.lk.trade.order.SessionManager;
import com.lk.base.quote.util.CodeComparator;
import com.lk.base.quote.util.DoubleUtils;
import com.lk.jgjtrader.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GlobalMarketFragment extends BaseFragment implements View.OnClickListener, InstrumentInfo, MarketListener {
    /**
     * Tab underline image. initTabs centres it under the first tab and onClick slides it between
     * tabs.
     */
    private ImageView cursor;

    /**
     * Selected tab. Its tag string is the exchange key used to load and save the list, and it
     * equals "FAVLIST" for favourites.
     */
    private TextView currentTab;
    /**
     * Index into headerTexts of the header that shows a sort arrow, or -1 before any sort. Tab
     * change and onPause use it to strip the arrow.
     */
    private int sortIndex = -1;
    private TextView sortHeader;
    /**
     * Plain label of each of the 18 header columns, captured before any arrow is appended so the
     * arrow can be removed later.
     */
    private String[] headerTexts;

    /**
     * The header plus every row scroll view that getView has seen. reloadList cuts it back to the
     * header alone.
     */
    private List<HorizontalScrollView> scrollViews;
    private LKHorizontalScrollView headerScroll;
    /**
     * Instruments of the current tab as returned by app. rebuildList turns each one into one
     * Order.
     */
    private List<Instrument> instruments;
    private List<Order> items;
    /**
     * The same Order objects as items, keyed by symbol, so a quote update finds its data without a
     * list scan. If symbols are duplicated, the last one wins here while items keeps both.
     */
    private Map<String, Order> itemsByCode;
    private MarketAdapter adapter;
    /**
     * Toggle for the next sort click, read and then flipped in the header listener. Its value
     * after the flip is the order the comparator uses.
     */
    private boolean ascending;
    /**
     * View id of the last clicked header. It is 0 until the first click.
     */
    private int sortColumn;
    private InstrumentSearchFragment searchFragment;
    /**
     * Set by the first onScroll that sees the list, so the initial visible symbols are collected
     * once. reloadList clears it so a new tab collects again.
     */
    private boolean awaitingScroll;
    /**
     * Blocks a second instrument open until onResume clears it.
     */
    private boolean itemClicked;
    private PopupWindow searchPopup;
    private OnCodeSelectedListener listener;
    private DragListView listView;
    /**
     * True while a touch has left tap range. onItemClick ignores clicks while it is set.
     */
    private boolean scrolling;
    private boolean editMode = false;
    /**
     * Repeating refresh handle, created in onResume and cancelled in onPause.
     */
    private ScheduledFuture<?> refreshTask;
    /**
     * Symbols of the rows on screen. The timer, resume, sort and EventBus paths pass this set to
     * subscribeCodes.
     */
    private Set<String> visibleCodes;
    /**
     * Hint image shown while the header can still scroll. It is hidden once the header reports
     * isAtEnd.
     */
    private ImageView indicator;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement
        // OnCodeSelectedListener. Every openInstrument call goes to this object.
        listener = (OnCodeSelectedListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The collections are created here, before onCreateView, because initList and rebuildList
        // fill them while the view is built. The size 18 matches the header views registered in
        // initHeader.
        headerTexts = new String[18];
        visibleCodes = new HashSet<>();
        items = new ArrayList<>();
        itemsByCode = new HashMap<>();
        scrollViews = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_global_market, container, false);

        cursor = (ImageView) view.findViewById(R.id.global_market_cursor);
        // MARK:header
        headerScroll = (LKHorizontalScrollView) view.findViewById(R.id.list_header);
        indicator = (ImageView) view.findViewById(R.id.indicator_list_head);
        // The header gets the shared list and then adds itself to it, so the list starts with the
        // header.
        headerScroll.setScrollListeners(scrollViews);
        scrollViews.add(headerScroll);

        // initTabs must run first because it sets currentTab and instruments, which rebuildList
        // inside initList reads.
        initTabs(view);
        initList(view);
        // The header click listeners only touch adapter and listView when clicked, so wiring them
        // after initList is enough.
        initHeader(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads the current tab on every start, so the list shows what app returns now rather
        // than what initTabs loaded.
        instruments = app.getExchangeInstruments(currentTab.getTag().toString());
        reloadList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Quote callbacks are registered only while the fragment is resumed; onPause removes them.
        ConnectionManager.getInstance().addRecentListener(this);

        // Requests again only if the initial visible set was already collected. Otherwise onScroll
        // collects and requests it once rows are laid out.
        if (awaitingScroll) {
            subscribeCodes(visibleCodes);
        }
        itemClicked = false;
        // Registering here and unregistering in onPause keeps onMessageEvent active only while the
        // fragment is resumed.
        EventBus.getDefault().register(this);

        // A new timer is made on every resume; onPause cancelled the previous one.
        startRefreshTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        ConnectionManager.getInstance().removeRecentListener(this);
        // Removes the sort arrow from the header label. The current order of items is left as
        // sorted.
        if (sortIndex != -1) {
            sortHeader.setText(headerTexts[sortIndex]);
        }
        // Cancels and allows interruption of a running request; onResume schedules a fresh one.
        refreshTask.cancel(true);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void reloadList() {
        // Clearing awaitingScroll and visibleCodes first lets the next onScroll collect and
        // request the new tab's visible symbols from scratch.
        awaitingScroll = false;
        visibleCodes.clear();
        items.clear();
        itemsByCode.clear();
        // The header returns to its first column. The old rows' scroll views leave the list so
        // that only the header stays, and getView registers row scroll views again as rows are
        // rebuilt.
        headerScroll.scrollTo(0, 0);
        scrollViews.clear();
        scrollViews.add(headerScroll);
        rebuildList();
    }

    /**
     * Delivered on the main thread by EventBus. A true flag re-adds the quote listener and
     * requests all visible symbols again; a false flag is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BooleanValue value) {
        if (value.getFlag()) {
            ConnectionManager.getInstance().addRecentListener(this);
            subscribeCodes(visibleCodes);
        }
    }

    /**
     * Used after a row moves to the top so the new on-screen set is requested again.
     */
    private void refreshVisible() {
        subscribeCodes(visibleCodes);
    }

    /**
     * Merges one quote into the Order held for its symbol and repaints that row if it is on
     * screen. A null order, a null symbol or a symbol outside the current tab returns with no
     * change.
     */
    private void updateItem(Order item) {
        if (item == null || item.getSymbol() == null) {
            return;
        }
        Order order = itemsByCode.get(item.getSymbol());
        if (order == null) {
            return;
        }
        // A close count of exactly 513 copies the whole incoming order. Any other value applies
        // the incoming executions one by one to depth levels.
        if (item.getCloseCount() == 513) {
            order.copyFrom(item);
        } else {
            List<Order.Execution> executions = item.getExecutions();
            List<DepthLevel> priceLevels = order.getFills();
            // Each execution targets the level at its sequence index. On an order with no levels,
            // the first execution creates one level and writes to it whatever its sequence. Later
            // executions in the same loop index into the list that now exists.
            for (Order.Execution execution : executions) {
                DepthLevel level;
                if (priceLevels.size() == 0) {
                    level = new DepthLevel();
                    priceLevels.add(level);
                } else {
                    level = priceLevels.get(execution.getSequence());
                }
                // A fill quantity of 1 writes the level's price and volume. Any other value writes
                // its amount and orders from the same two execution fields.
                if (execution.getFillQty() == 1) {
                    level.setPrice(execution.getFillPrice());
                    level.setVolume(execution.getFillType());
                } else {
                    level.setAmount(execution.getFillPrice());
                    level.setOrders(execution.getFillType());
                }
            }
        }
        // Only the matching on-screen row is rebound, which avoids a full adapter refresh. The
        // child index is position minus first visible, so position 12 with first visible 10 is
        // child 2. The loop stops at the first matching symbol.
        int firstVisibleItem = listView.getFirstVisiblePosition();
        for (int index = firstVisibleItem; index <= listView.getLastVisiblePosition(); index++) {
            if (items.get(index).getSymbol().equals(order.getSymbol())) {
                MarketAdapter.RowHolder holder = (MarketAdapter.RowHolder) listView.getChildAt(index - firstVisibleItem).getTag();
                bindRow(holder, order);
                break;
            }
        }
    }

    /**
     * Each run posts to the list view, so subscribeCodes reads visibleCodes on the UI thread, the
     * thread the scroll listeners change it on. The first run waits the same 5000 as the period.
     */
    private void startRefreshTimer() {
        refreshTask = app.scheduleRepeating(new TimerTask() {
            @Override
            public void run() {
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        subscribeCodes(visibleCodes);
                    }
                });
            }
        }, 5000, 5000);
    }

    /**
     * The six tab tags are the keys passed to app.getExchangeInstruments and app.saveExchange.
     */
    private void initTabs(View view) {
        TextView tab1 = (TextView) view.findViewById(R.id.global_market_title_favlist);
        tab1.setTag("FAVLIST");
        TextView tab2 = (TextView) view.findViewById(R.id.global_market_title_cffex);
        tab2.setTag("CFFEX");
        TextView tab3 = (TextView) view.findViewById(R.id.global_market_title_shfe);
        tab3.setTag("SHFE");
        TextView tab4 = (TextView) view.findViewById(R.id.global_market_title_dce);
        tab4.setTag("DCE");
        TextView tab5 = (TextView) view.findViewById(R.id.global_market_title_czce);
        tab5.setTag("CZCE");
        TextView tab6 = (TextView) view.findViewById(R.id.global_market_title_global);
        tab6.setTag("EXGL");
        tab1.setOnClickListener(this);
        tab2.setOnClickListener(this);
        tab3.setOnClickListener(this);
        tab4.setOnClickListener(this);
        tab5.setOnClickListener(this);
        tab6.setOnClickListener(this);
        // Centres the cursor bitmap within the first of six equal tab widths. For a 1080-pixel
        // screen and a 60-pixel cursor, each tab is 180 wide and the offset is (180 - 60) / 2 =
        // 60. The bitmap is decoded only to read its width.
        float offset = (getResources().getDisplayMetrics().widthPixels / 6.0f - BitmapFactory.decodeResource(getResources(), R.drawable.cursor_exchange_selected).getWidth()) / 2.0f;
        cursor.setX(offset);
        // The favourites tab starts selected, so instruments is loaded here before initList builds
        // the rows.
        tab1.setTextColor(getResources().getColor(R.color.text_exchange_selected));
        currentTab = tab1;
        instruments = app.getExchangeInstruments("FAVLIST");
    }

    /**
     * Wires the 18 column headers for click-to-sort. Each header's tag is its index into
     * headerTexts and headerViews. Its view id picks the column in SortComparator, and row cells
     * use the same ids.
     */
    private void initHeader(View view) {
        final List<TextView> headerViews = new ArrayList<>();
        TextView header1 = (TextView) view.findViewById(R.id.table_row_instrument_code);
        TextView header2 = (TextView) view.findViewById(R.id.table_row_instrument_name);
        TextView header3 = (TextView) view.findViewById(R.id.table_row_last_price);
        TextView header4 = (TextView) view.findViewById(R.id.table_row_raise);
        TextView header5 = (TextView) view.findViewById(R.id.table_row_raise_percentage);
        TextView header6 = (TextView) view.findViewById(R.id.table_row_buy_price);
        TextView header7 = (TextView) view.findViewById(R.id.table_row_buy_volume);
        TextView header8 = (TextView) view.findViewById(R.id.table_row_sell_price);
        TextView header9 = (TextView) view.findViewById(R.id.table_row_sell_volume);
        TextView header10 = (TextView) view.findViewById(R.id.table_row_turn_over);
        TextView header11 = (TextView) view.findViewById(R.id.table_row_total_volume);
        TextView header12 = (TextView) view.findViewById(R.id.table_row_trade_amount);
        TextView header13 = (TextView) view.findViewById(R.id.table_row_last_settlement);
        TextView header14 = (TextView) view.findViewById(R.id.table_row_current_open);
        TextView header15 = (TextView) view.findViewById(R.id.table_row_hightest_price);
        TextView header16 = (TextView) view.findViewById(R.id.table_row_lowerest_price);
        TextView header17 = (TextView) view.findViewById(R.id.table_row_upper_limit_price);
        TextView header18 = (TextView) view.findViewById(R.id.table_row_lower_limit_price);
        headerViews.add(header1);
        headerViews.add(header2);
        headerViews.add(header3);
        headerViews.add(header4);
        headerViews.add(header5);
        headerViews.add(header6);
        headerViews.add(header7);
        headerViews.add(header8);
        headerViews.add(header9);
        headerViews.add(header10);
        headerViews.add(header11);
        headerViews.add(header12);
        headerViews.add(header13);
        headerViews.add(header14);
        headerViews.add(header15);
        headerViews.add(header16);
        headerViews.add(header17);
        headerViews.add(header18);
        for (int i = 0; i < headerViews.size(); i++) {
            final int index = i;
            TextView headerView = headerViews.get(i);
            headerTexts[index] = headerView.getText().toString();
            headerView.setClickable(true);
            headerView.setTag(index);
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    // A different column, or the first click while sortColumn is still 0, resets
                    // the toggle so that column starts from the down arrow.
                    if (sortColumn != id || sortColumn == 0) {
                        ascending = true;
                    }
                    sortColumn = id;

                    // Restores the plain label of the previously sorted header before the new
                    // header gets an arrow.
                    if (sortIndex != -1) {
                        headerViews.get(sortIndex).setText(headerTexts[sortIndex]);
                    }

                    sortHeader = (TextView) v;
                    sortIndex = (Integer) v.getTag();

                    String header;
                    // The toggle is read and then flipped, and the comparator gets the flipped
                    // value. A first click shows the down arrow and leaves ascending false, so
                    // rows sort descending. A second click on the same column shows the up arrow
                    // and sorts ascending.
                    if (ascending) {
                        header = headerTexts[index] + getResources().getString(R.string.global_market_down_arrow);
                        ascending = false;
                    } else {
                        header = headerTexts[index] + getResources().getString(R.string.global_market_up_arrow);
                        ascending = true;
                    }
                    sortHeader.setText(header);

                    // Reorders items in place. itemsByCode needs no change because it holds the
                    // same objects by symbol.
                    Comparator comparator = new SortComparator(id, ascending);
                    Collections.sort(items, comparator);
                    adapter.notifyDataSetChanged();

                    // After sorting, different symbols occupy the visible rows, so the visible set
                    // is rebuilt from the current range and requested.
                    visibleCodes.clear();
                    for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++) {
                        visibleCodes.add(items.get(i).getSymbol());
                    }
                    subscribeCodes(visibleCodes);
                }
            });
        }
    }

    /**
     * Sets up the list view and its adapter over items, splits gestures between column scrolling
     * and list scrolling, tracks the visible symbols and handles item clicks.
     */
    private void initList(final View view) {
        listView = (DragListView) view.findViewById(R.id.fav_list);
        adapter = new MarketAdapter(getActivity(), R.layout.item_market_list, items);

        TextView emptyPlaceholder = (TextView) view.findViewById(R.id.empty_placeholder_text);
        listView.setEmptyView(emptyPlaceholder);

        // Rows are built before the adapter is attached, so the first layout already has data.
        rebuildList();

        listView.setAdapter(adapter);

        // Sorts each gesture into a tap, a horizontal drag or a vertical drag. Returning true
        // consumes the event, and returning false lets the list handle it, which is how vertical
        // drags scroll the list. direction is -1 until the gesture leaves tap range, then 1 for
        // horizontal or 2 for vertical.
        listView.setOnTouchListener(new View.OnTouchListener() {
            float downX;
            float downY;
            int direction = -1;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = true;
                switch (event.getAction()) {
                    // A press records the origin, goes to the header, and then falls through the
                    // release and move branches below.
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        headerScroll.onTouchEvent(event);
                        // fall through
                    case MotionEvent.ACTION_UP:
                        // A direction that was set is only cleared; otherwise the header also gets
                        // the event. In both cases the list view then processes the event itself.
                        if (direction != -1) {
                            direction = -1;
                        } else {
                            direction = -1;
                            headerScroll.onTouchEvent(event);
                        }
                        v.onTouchEvent(event);
                        // fall through
                    case MotionEvent.ACTION_MOVE:
                        // scrolling is set on every event that reaches here, and cleared below
                        // only while the touch is still inside tap range.
                        scrolling = true;
                        float updateX = event.getX() - downX;
                        float updateY = event.getY() - downY;
                        long time = event.getEventTime() - event.getDownTime();
                        // Offsets are compared by magnitude with abs(). The gesture still counts as a tap
                        // while |x| stays under half the touch slop and |y| under the full slop. With
                        // a slop of 16 that means |x| < 8 and |y| < 16. Clearing scrolling here is
                        // what lets onItemClick open the instrument.
                        if (Math.abs(updateX) < app.getTouchSlop() / 2 && Math.abs(updateY) < app.getTouchSlop()) {
                            scrolling = false;
                        } else if (direction == -1) {
                            direction = Math.abs(updateX) > Math.abs(updateY) ? 1 : 2;
                        } else if (direction == 1) {
                            // horizontal drag scrolls the header together with the rows
                            headerScroll.onTouchEvent(event);
                            // Only horizontal drags break out with handled true, so the list does
                            // not also scroll vertically.
                            if (headerScroll.isAtEnd()) {
                                indicator.setVisibility(View.INVISIBLE);
                            } else {
                                indicator.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // fall through
                    default:
                        // Taps, the event that sets the direction, and vertical drags end here and
                        // are left to the list.
                        handled = false;
                        break;
                }
                return handled;
            }
        });

        // Keeps visibleCodes matched to the symbols on screen and requests data for symbols as
        // they come into view. The two fields remember the range handled when scrolling last
        // stopped.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            int firstVisibleItem = 0;
            int lastVisibleItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Work happens only when scrolling stops and the visible range has actually
                // changed.
                if (scrollState != SCROLL_STATE_IDLE) {
                    return;
                }
                if (view.getFirstVisiblePosition() == firstVisibleItem && view.getLastVisiblePosition() == lastVisibleItem) {
                    return;
                }
                firstVisibleItem = view.getFirstVisiblePosition();
                lastVisibleItem = view.getLastVisiblePosition();
                Set<String> codes = new HashSet<>();
                Set<String> visible = new HashSet<>();
                // Symbols already in the old set are removed from it and not requested again; the
                // others are new. For example, old {A,B,C} with rows B,C,D now showing requests D
                // only and makes visibleCodes {B,C,D}.
                for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                    String code = adapter.getItem(i).getSymbol();
                    if (!visibleCodes.remove(code)) {
                        codes.add(code);
                    }
                    visible.add(code);
                }

                subscribeCodes(codes);
                visibleCodes = visible;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Collects the initial visible set once per reload. An empty list sets
                // awaitingScroll and skips collection. A list with items but no laid-out rows
                // returns and waits for a later call.
                if (awaitingScroll) {
                    return;
                }
                if (totalItemCount == 0) {
                    awaitingScroll = true;
                    return;
                } else if (visibleItemCount == 0) {
                    return;
                }
                awaitingScroll = true;
                for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
                    String code = adapter.getItem(i).getSymbol();
                    visibleCodes.add(code);
                }
                subscribeCodes(visibleCodes);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Opens only outside edit mode, when no open has happened since the last resume,
                // and when the touch stayed a tap.
                if (!editMode && !itemClicked && !scrolling) {
                    itemClicked = true;
                    listener.openInstrument(items.get(i).getSymbol());
                }
            }
        });
    }

    /**
     * Builds one Order per instrument, keyed by its code, with the instrument's short name stored
     * as account name for the name column. Other tabs are sorted by code; favourites keep their
     * stored order, which the move animations and saveItems maintain.
     */
    private void rebuildList() {
        items.clear();
        itemsByCode.clear();

        for (int i = 0; i < instruments.size(); i++) {
            Instrument instrument = instruments.get(i);
            Order order = new Order(instrument.getCode());
            order.setAccountName(instrument.getScName());
            items.add(order);
            itemsByCode.put(order.getSymbol(), order);
        }

        if (!currentTab.getTag().equals("FAVLIST")) {
            Collections.sort(items, new CodeComparator());
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores the symbols in their current list order under the current tab key. Every reorder and
     * favourites removal calls it.
     */
    private void saveItems(List<Order> items) {
        List<String> instruments = new ArrayList<>();
        for (Order item : items) {
            instruments.add(item.getSymbol());
        }
        app.saveExchange(instruments, currentTab.getTag().toString());
    }

    /**
     * Asks app on each call, so a row's add or subtract icon reflects the stored favourites when
     * the row is bound.
     */
    private boolean isFavorite(String code) {
        return app.getExchangeList("FAVLIST").contains(code);
    }

    /**
     * Handles tab clicks; clicking the selected tab does nothing. Otherwise the cursor slides from
     * the old tab's left edge to the new one and keeps its end position through fillAfter, the
     * colours swap, and the new tab's instruments replace the list.
     */
    @Override
    public void onClick(View v) {
        if (currentTab != v) {
            TranslateAnimation animation = new TranslateAnimation(currentTab.getLeft(), v.getLeft(), 0, 0);
            animation.setFillAfter(true);
            animation.setDuration(300);
            cursor.startAnimation(animation);
            currentTab.setTextColor(getResources().getColor(R.color.fragment_title));
            currentTab = (TextView) v;
            currentTab.setTextColor(getResources().getColor(R.color.text_exchange_selected));
        } else {
            return;
        }
        instruments = app.getExchangeInstruments(v.getTag().toString());
        reloadList();
        // The new list is not sorted by any column, so the sort arrow is removed from the header.
        if (sortIndex != -1) {
            sortHeader.setText(headerTexts[sortIndex]);
        }
    }

    /**
     * Edit mode is left first, which animates the visible rows back.
     */
    public void showSearch() {
        if (editMode) {
            toggleEditMode();
        }
        // The popup and its search listener are created once and reused. The height follows
        // app.getScale, so a scale of 2 gives 175 × 2 = 350 pixels.
        if (searchPopup == null) {
            View popupView = LayoutInflater.from(getActivity()).inflate(R.layout.popupwindow_instrument_search, null);

            searchPopup = new PopupWindow(popupView, -1, (int) (175 * app.getScale()), true);
            searchPopup.setAnimationStyle(android.R.style.Animation_InputMethod);
            searchPopup.setTouchable(true);

            searchPopup.setBackgroundDrawable(new ColorDrawable(0));
            searchFragment = (InstrumentSearchFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.instrument_fragment);
            // Clicking a result opens it and closes the popup. Marking a result toggles the
            // favourite and reloads the favourites instruments, but the list on screen reloads
            // only when the favourites tab is selected.
            searchFragment.setListener(new SearchFragment.SearchListener() {
                @Override
                public void onInstrumentClicked(EditText text, String code) {
                    listener.openInstrument(code);
                    searchPopup.dismiss();
                }

                @Override
                public void onMarkChanged(String code, Instrument instrument, boolean add, boolean result) {
                    app.toggleFavorite(code);
                    instruments = app.getExchangeInstruments("FAVLIST");
                    if (currentTab.getTag().equals("FAVLIST")) {
                        reloadList();
                    }
                }
            });
        }
        // Every show refreshes the search results before the popup is displayed over this
        // fragment's view.
        searchFragment.refreshList();
        searchPopup.showAtLocation(getView(), 80, 0, 0);
    }

    /**
     * Runs on app.execute and requests minute data for each code. The first exception is reported
     * and skips the remaining codes. The codes are copied on the calling thread before the
     * request runs.
     */
    private void subscribeCodes(final Set<String> codes) {
        // The copy matters because visibleCodes is cleared or replaced on the UI thread while the
        // request loop runs elsewhere, and iterating a HashSet during such changes can throw
        // ConcurrentModificationException.
        final Set<String> snapshot = new HashSet<>(codes);
        app.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SessionManager manager = SessionManager.getInstance();
                    for (String code : snapshot) {
                        manager.requestMinuteData(code, 1, null);
                    }
                } catch (Exception e) {
                    app.showError(getResources().getString(R.string.global_market_recent), e);
                }
            }
        });
    }

    /**
     * Fills every column of one row from an Order. The change is price minus commission. Buy,
     * sell, high and low cells are coloured by their own value minus commission. For example,
     * price 105.5 with commission 100 gives a change of 5.5 and 5.50% from 5.5 * 100 / 100.
     */
    private void bindRow(MarketAdapter.RowHolder holder, Order item) {
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        double priceDiff = item.getPrice() - item.getCommission();
        // Price precision comes from the symbol, so each instrument shows its own decimal count;
        // the percentage always has two decimals.
        NumberFormat numberFormat2 = TradeTextFormat.getPrecisionFormat(item.getSymbol());
        holder.codeView.setText(item.getSymbol().toUpperCase(Locale.US));
        holder.nameView.setText(item.getAccountName());
        holder.lastPriceView.setText(TradeTextFormat.colorizeBySignText(priceDiff, numberFormat2.format(item.getPrice())));
        holder.raiseView.setText(TradeTextFormat.colorizeBySignText(priceDiff, numberFormat2.format(priceDiff)));
        // A commission of 0 makes this double division infinite or NaN instead of throwing.
        holder.raisePercentView.setText(TradeTextFormat.colorizeBySignText(priceDiff, numberFormat.format(priceDiff * 100 / item.getCommission()) + "%"));
        holder.buyPriceView.setText(TradeTextFormat.colorizeBySignText(item.getFirstPrice() - item.getCommission(), numberFormat2.format(item.getFirstPrice())));
        holder.buyVolumeView.setText(TradeTextFormat.colorizeBySignText(item.getFirstPrice() - item.getCommission(), String.valueOf(item.getFirstVolume())));
        holder.sellPriceView.setText(TradeTextFormat.colorizeBySignText(item.getFirstAmount() - item.getCommission(), numberFormat2.format(item.getFirstAmount())));
        holder.sellVolumeView.setText(TradeTextFormat.colorizeBySignText(item.getFirstAmount() - item.getCommission(), String.valueOf(item.getFirstOrders())));
        holder.turnOverView.setText(String.valueOf(item.getExitLots()));
        holder.totalVolumeView.setText(String.valueOf(item.getExitLots()));
        holder.tradeAmountView.setText(String.valueOf(item.getTradeAmount()));
        holder.lastSettlementView.setText(String.valueOf(numberFormat2.format(item.getCommission())));
        holder.currentOpenView.setText(String.valueOf(numberFormat2.format(item.getProfit())));
        holder.highestView.setText(TradeTextFormat.colorizeBySignText(item.getStopPrice() - item.getCommission(), numberFormat2.format(item.getStopPrice())));
        holder.lowestView.setText(TradeTextFormat.colorizeBySignText(item.getFilledPrice() - item.getCommission(), numberFormat2.format(item.getFilledPrice())));
        // The limit prices get fixed signs 1 and -1 instead of a comparison, so each keeps one
        // colour.
        holder.upperLimitView.setText(TradeTextFormat.colorizeBySign(1, numberFormat2.format(item.getMargin())));
        holder.lowerLimitView.setText(TradeTextFormat.colorizeBySign(-1, numberFormat2.format(item.getFee())));
    }

    /**
     * Animates one visible row into or out of edit mode over 400. Entering slides the toggle icon
     * from -30 to 0 and the code cell right by 30, both scaled by app.getScale, and slides the
     * move handle in. Leaving moves the icon from -30 to -60, brings the code cell back and slides
     * the handle out. With a scale of 2, the code cell moves 60 pixels.
     */
    private void animateRow(View row) {
        Animation animIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
        Animation animOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
        if (editMode) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(((MarketAdapter.RowHolder) row.getTag()).toggleIcon, "X", -30 * app.getScale(), 0);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.setDuration(400);
            animator.start();
            ObjectAnimator animator1 = ObjectAnimator.ofFloat(((MarketAdapter.RowHolder) row.getTag()).codeView, "X", ((MarketAdapter.RowHolder) row.getTag()).codeView.getLeft(), ((MarketAdapter.RowHolder) row.getTag()).codeView.getLeft() + 30 * app.getScale());
            animator1.setInterpolator(new AccelerateInterpolator());
            animator1.setDuration(400);
            animator1.start();
            ((MarketAdapter.RowHolder) row.getTag()).moveLayout.setAnimation(animIn);
            ((MarketAdapter.RowHolder) row.getTag()).moveLayout.setVisibility(View.VISIBLE);
        } else {
            ObjectAnimator animator = ObjectAnimator.ofFloat(((MarketAdapter.RowHolder) row.getTag()).toggleIcon, "X", -30 * app.getScale(), -60 * app.getScale());
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setDuration(400);
            animator.start();
            ObjectAnimator animator1 = ObjectAnimator.ofFloat(((MarketAdapter.RowHolder) row.getTag()).codeView, "X", ((MarketAdapter.RowHolder) row.getTag()).codeView.getLeft() + 30 * app.getScale(), ((MarketAdapter.RowHolder) row.getTag()).codeView.getLeft());
            animator1.setInterpolator(new AccelerateInterpolator());
            animator1.setDuration(400);
            animator1.start();
            ((MarketAdapter.RowHolder) row.getTag()).moveLayout.setAnimation(animOut);
            ((MarketAdapter.RowHolder) row.getTag()).moveLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Flips edit mode and animates each attached row; rows bound later take the state in getView.
     * The scroll and lock calls use the value before the flip: entering edit mode passes true to
     * setScrollEnable and false to setLock, and leaving passes the opposite. Both calls are
     * skipped when the list is empty.
     */
    public void toggleEditMode() {
        if (instruments.size() != 0) {
            headerScroll.setScrollEnable(!editMode);
            listView.setLock(editMode);
        }
        editMode = !editMode;
        for (int i = 0; i <= listView.getChildCount() - 1; i++) {
            View row = listView.getChildAt(i);
            animateRow(row);
        }
    }

    @Override
    public void onFailure(String req, Exception e) {
        app.showError(req, e);
    }

    @Override
    public void onMarket(Order order) {

    }

    @Override
    public void onRecentMarket(List<Order> orders) {
        if (orders.size() > 0) {
            updateItem(orders.get(0));
        }
    }

    /**
     * Implemented by the host activity, see onAttach.
     */
    public interface OnCodeSelectedListener {
        void openInstrument(String code);
    }

    @Override
    public String getLabel() {
        return "GLOBALMARKET_TYPE";
    }

    /**
     * Returns a string resource id for the navigation drawer title.
     */
    @Override
    public int getCount2() {
        return R.string.navigation_drawer_global_market;
    }

    /**
     * Returns the drawer selector drawable resource id.
     */
    @Override
    public int getIndex() {
        return R.drawable.selector_navigation_drawer_global_market;
    }

    @Override
    public short getKind() {
        return 100;
    }

    /**
     * Orders rows by the column whose header view id it was built with. Null rows come first when
     * ascending and last when descending. Unknown ids compare equal, and Collections.sort is
     * stable, so rows that compare equal keep their relative order.
     */
    private class SortComparator implements Comparator {
        int sortColumnId;
        boolean sortAscending;

        public SortComparator(int sortColumn, boolean ascending) {
            sortColumnId = sortColumn;
            sortAscending = ascending;
        }

        @Override
        public int compare(Object object1, Object object2) {
            Order item1 = (Order) object1;
            Order item2 = (Order) object2;
            return compareItems(item1, item2);
        }

        /**
         * Computes the ascending result for the column, then negates it for descending. With last
         * prices 10 and 12, ascending gives a negative result and 10 comes first; descending flips
         * the sign and 12 comes first.
         */
        public int compareItems(Order item1, Order item2) {
            int result = 0;
            if (item1 == null && item2 == null) {
            } else if (item1 != null && item2 == null) {
                result = sortAscending ? 1 : -1;
            } else if (item1 == null && item2 != null) {
                result = sortAscending ? -1 : 1;
            } else {
                switch (sortColumnId) {
                    case R.id.table_row_instrument_code:
                        result = item1.getSymbol().compareTo(item2.getSymbol());
                        break;
                    case R.id.table_row_instrument_name:
                        result = item1.getAccountName().compareTo(item2.getAccountName());
                        break;
                    case R.id.table_row_last_price:
                        result = DoubleUtils.compareDoubles(item1.getPrice(), item2.getPrice());
                        break;
                    case R.id.table_row_raise:
                        // Change and change percent are computed here just as bindRow displays
                        // them, so the order matches the numbers shown.
                        result = DoubleUtils.compareDoubles(item1.getPrice() - item1.getCommission(), item2.getPrice() - item2.getCommission());
                        break;
                    case R.id.table_row_raise_percentage:
                        result = DoubleUtils.compareDoubles((item1.getPrice() - item1.getCommission()) * 100 / item1.getCommission(), (item2.getPrice() - item2.getCommission()) * 100 / item2.getCommission());
                        break;
                    case R.id.table_row_buy_price:
                        result = DoubleUtils.compareDoubles(item1.getFirstPrice(), item2.getFirstPrice());
                        break;
                    case R.id.table_row_buy_volume:
                        result = DoubleUtils.compareDoubles(item1.getFirstVolume(), item2.getFirstVolume());
                        break;
                    case R.id.table_row_sell_price:
                        result = DoubleUtils.compareDoubles(item1.getFirstAmount(), item2.getFirstAmount());
                        break;
                    case R.id.table_row_sell_volume:
                        result = DoubleUtils.compareDoubles(item1.getFirstOrders(), item2.getFirstOrders());
                        break;
                    case R.id.table_row_turn_over:
                        // Turnover and total volume both compare exit lots, which matches bindRow
                        // showing that value in both columns.
                        result = DoubleUtils.compareDoubles(item1.getExitLots(), item2.getExitLots());
                        break;
                    case R.id.table_row_total_volume:
                        result = DoubleUtils.compareDoubles(item1.getExitLots(), item2.getExitLots());
                        break;
                    case R.id.table_row_trade_amount:
                        result = DoubleUtils.compareDoubles(item1.getTradeAmount(), item2.getTradeAmount());
                        break;
                    case R.id.table_row_last_settlement:
                        result = DoubleUtils.compareDoubles(item1.getCommission(), item2.getCommission());
                        break;
                    case R.id.table_row_current_open:
                        result = DoubleUtils.compareDoubles(item1.getProfit(), item2.getProfit());
                        break;
                    case R.id.table_row_hightest_price:
                        result = DoubleUtils.compareDoubles(item1.getStopPrice(), item2.getStopPrice());
                        break;
                    case R.id.table_row_lowerest_price:
                        result = DoubleUtils.compareDoubles(item1.getFilledPrice(), item2.getFilledPrice());
                        break;
                    case R.id.table_row_upper_limit_price:
                        result = DoubleUtils.compareDoubles(item1.getMargin(), item2.getMargin());
                        break;
                    case R.id.table_row_lower_limit_price:
                        result = DoubleUtils.compareDoubles(item1.getFee(), item2.getFee());
                        break;
                    default:
                        result = 0;
                        break;
                }

                if (!sortAscending) {
                    result = -result;
                }
            }
            return result;
        }
    }

    /**
     * Array adapter over the fragment's items list. It is the same list object, so a sort, swap or
     * removal through either reference is one change. It also holds the row animations for
     * swapping, moving to the top and removing favourites, and the move-to-top and removal
     * animations lock the list while they run.
     */
    public class MarketAdapter extends ArrayAdapter<Order> {
        private Context context;
        private int layoutRes;
        private List<Order> items;
        private Drawable subtractIcon;
        private Drawable addIcon;
        /**
         * Child index of the row being moved or removed, counted from the first visible position.
         */
        private int scrollOffset;
        /**
         * Count of swap animations still running. When it returns to 0, the direction flag that
         * was set is cleared.
         */
        private int animatingCount;
        private boolean movingUp;
        private boolean movingDown;

        public MarketAdapter(Context context, int layoutResId, List<Order> items) {
            super(context, layoutResId, items);
            this.items = items;
            this.layoutRes = layoutResId;
            this.context = context;
            subtractIcon = this.context.getResources().getDrawable(R.drawable.button_market_list_contract_subtract_choose);
            addIcon = this.context.getResources().getDrawable(R.drawable.button_market_list_contract_add_choose);
        }

        /**
         * Inflates a row once and caches its views in a RowHolder tag, which recycled rows reuse.
         * Every call rebinds the data, the favourite icon and the edit-mode offsets.
         */
        @Override
        public View getView(final int position, View row, final ViewGroup parent) {
            MarketAdapter.RowHolder holder;
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (row == null) {
                holder = new MarketAdapter.RowHolder();
                row = inflater.inflate(layoutRes, parent, false);
                holder.toggleIcon = (ImageView) row.findViewById(R.id.table_row_add_subtract);
                holder.moveLayout = (LinearLayout) row.findViewById(R.id.item_top_move);
                holder.codeView = (TextView) row.findViewById(R.id.table_row_instrument_code);
                holder.codeView.bringToFront();
                holder.nameView = (TextView) row.findViewById(R.id.table_row_instrument_name);
                holder.lastPriceView = (TextView) row.findViewById(R.id.table_row_last_price);
                holder.raiseView = (TextView) row.findViewById(R.id.table_row_raise);
                holder.raisePercentView = (TextView) row.findViewById(R.id.table_row_raise_percentage);
                holder.buyPriceView = (TextView) row.findViewById(R.id.table_row_buy_price);
                holder.buyVolumeView = (TextView) row.findViewById(R.id.table_row_buy_volume);
                holder.sellPriceView = (TextView) row.findViewById(R.id.table_row_sell_price);
                holder.sellVolumeView = (TextView) row.findViewById(R.id.table_row_sell_volume);
                holder.turnOverView = (TextView) row.findViewById(R.id.table_row_turn_over);
                holder.totalVolumeView = (TextView) row.findViewById(R.id.table_row_total_volume);
                holder.tradeAmountView = (TextView) row.findViewById(R.id.table_row_trade_amount);
                holder.lastSettlementView = (TextView) row.findViewById(R.id.table_row_last_settlement);
                holder.currentOpenView = (TextView) row.findViewById(R.id.table_row_current_open);
                holder.highestView = (TextView) row.findViewById(R.id.table_row_hightest_price);
                holder.lowestView = (TextView) row.findViewById(R.id.table_row_lowerest_price);
                holder.upperLimitView = (TextView) row.findViewById(R.id.table_row_upper_limit_price);
                holder.lowerLimitView = (TextView) row.findViewById(R.id.table_row_lower_limit_price);
                row.setTag(holder);
            }
            // Each row's horizontal scroll view joins scrollViews once, so recycled rows are not
            // added twice.
            HorizontalScrollView scrollView = (HorizontalScrollView) row.findViewById(R.id.horizontal_scroll_view);
            if (!scrollViews.contains(scrollView)) {
                scrollViews.add(scrollView);
            }

            holder = (MarketAdapter.RowHolder) row.getTag();
            final Order item = items.get(position);
            bindRow(holder, item);

            if (isFavorite(item.getSymbol())) {
                holder.toggleIcon.setImageDrawable(subtractIcon);
            } else {
                holder.toggleIcon.setImageDrawable(addIcon);
            }

            // Zero-duration animators snap the icon and code cell to the edit or normal offsets,
            // so recycled rows never show a half-finished slide.
            if (editMode) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(holder.toggleIcon, "X", -30 * app.getScale(), 0);
                animator.setDuration(0);
                animator.start();
                ObjectAnimator animator1 = ObjectAnimator.ofFloat(holder.codeView, "X", holder.codeView.getLeft(), holder.codeView.getLeft() + 30 * app.getScale());
                animator1.setDuration(0);
                animator1.start();
                (holder.moveLayout).setVisibility(View.VISIBLE);
            } else {
                ObjectAnimator animator = ObjectAnimator.ofFloat(holder.toggleIcon, "X", 0, -30 * app.getScale());
                animator.setDuration(0);
                animator.start();
                ObjectAnimator animator1 = ObjectAnimator.ofFloat(holder.codeView, "X", holder.codeView.getLeft() + 30 * app.getScale(), holder.codeView.getLeft());
                animator1.setDuration(0);
                animator1.start();
                (holder.moveLayout).setVisibility(View.GONE);
            }

            return row;
        }

        /**
         * Swaps the data at positions from and to. row is the child at to and toView is the child
         * at from. Each is rebound with the other's order, then the list entries swap and the new
         * order is saved.
         */
        public void swapRows(int from, int to) {
            View row = listView.getChildAt(to - listView.getFirstVisiblePosition());
            View toView = listView.getChildAt(from - listView.getFirstVisiblePosition());
            final RowHolder holder = (RowHolder) row.getTag();
            RowHolder holder1 = (RowHolder) toView.getTag();
            bindRow(holder1, items.get(to));
            bindRow(holder, items.get(from));
            Order item = items.set(from, items.get(to));
            items.set(to, item);
            saveItems(items);

            // The animated row travels one row height from toView's current y: down when to is at
            // or after from, up otherwise.
            final ValueAnimator animator = ValueAnimator.ofInt(0, row.getHeight());

            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    animatingCount++;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    animatingCount--;
                    if (animatingCount == 0 && movingDown) {
                        movingDown = false;
                    } else if (animatingCount == 0 && movingUp) {
                        movingUp = false;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            final float y = toView.getY();
            if (to >= from) {
                movingUp = true;
                // A swap starts its animation only when no swap in the opposite direction is
                // flagged.
                if (!movingDown) {
                    animator.start();
                }

                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        row.setY(y + (Integer) valueAnimator.getAnimatedValue());
                    }
                });
            } else {
                movingDown = true;
                if (!movingUp) {
                    animator.start();
                }
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        row.setY(y - (Integer) valueAnimator.getAnimatedValue());
                    }
                });
            }
            // The moved row is shown and the row at from is hidden.
            row.setVisibility(View.VISIBLE);
            toView.setVisibility(View.INVISIBLE);
        }

        /**
         * Hides the child at this index, counted from the first visible row, and clears both
         * direction flags.
         */
        public void hideRow(int position) {
            View row = listView.getChildAt(position);
            row.setVisibility(View.INVISIBLE);
            movingUp = false;
            movingDown = false;
        }

        /**
         * Makes the child visible and slides it from the given window top to its laid-out place
         * over 400. When the slide ends, all children are dropped from layout and the adapter is
         * refreshed, so rows are rebuilt from items.
         */
        public void animateMove(int position, int top) {
            final View row = listView.getChildAt(position);
            row.setVisibility(View.VISIBLE);
            int[] location = new int[2];
            row.getLocationInWindow(location);
            // The offset is the requested top minus the row's current window y, so top 500 and y
            // 320 start the row 180 pixels lower.
            int offset = top - location[1];
            if (position == 0 && position > listView.getLastVisiblePosition()) {
                offset = 0;
            }
            Animation animation2 = new TranslateAnimation(0, 0, offset, 0);
            animation2.setDuration(400);
            animation2.setInterpolator(new DecelerateInterpolator());
            row.setAnimation(animation2);
            animation2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    int firstVisibleItem = listView.getFirstVisiblePosition();
                    View row2 = listView.getChildAt(0);
                    int top = row2.getTop();
                    row.setVisibility(View.VISIBLE);
                    listView.removeAllViewsInLayout();
                    adapter.notifyDataSetChanged();
                }
            });
        }

        /**
         * Moves the item at position to the top. Both locks keep the list still during the 400
         * animation, while the rows above the target shift down one row height and the target
         * slides up to the top.
         */
        public void animateScrollTo(final int position) {
            listView.setLock(true);
            listView.setScrollLock(true);
            scrollOffset = position - listView.getFirstVisiblePosition();
            final View topRow = listView.getChildAt(0);
            View row = listView.getChildAt(scrollOffset);
            int firstVisibleItem = listView.getFirstVisiblePosition();
            // Rows from the first visible one to the target are rebound from items and their y
            // values recorded, so they can be reset when the animation ends.
            final float[] ypos = new float[position - firstVisibleItem + 1];
            for (int i = 0; i <= position - firstVisibleItem; i++) {
                bindRow((MarketAdapter.RowHolder) listView.getChildAt(i).getTag(), items.get(i + firstVisibleItem));
                ypos[i] = listView.getChildAt(i).getY();
            }
            final ValueAnimator animator = ValueAnimator.ofInt(0, topRow.getHeight()).setDuration(400);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    for (int i = 0; i < position - listView.getFirstVisiblePosition(); i++) {
                        View row = listView.getChildAt(i);
                        if (row != null) {
                            float y = ypos[i];
                            row.setY(y + (Integer) valueAnimator.getAnimatedValue());
                        }
                    }
                }
            });
            animator.start();
            int offset;
            // When the list is scrolled, the target slides one more row height upward.
            if (listView.getFirstVisiblePosition() != 0) {
                offset = -row.getTop() - row.getHeight();
            } else {
                offset = -row.getTop();
            }
            Animation animation = new TranslateAnimation(0, 0, 0, offset);
            animation.setDuration(400);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animator.cancel();
                    for (int i = 0; i <= position - listView.getFirstVisiblePosition(); i++) {
                        listView.getChildAt(i).setY(ypos[i]);
                    }

                    // move the chosen item to the top of the list
                    Order temp = items.get(position);
                    // Rotates the list so the target goes to index 0 and the earlier items shift
                    // down one place. For example, [A, B, C, D] with position 2 becomes [C, A, B,
                    // D].
                    for (int i = position; i > 0; i--) {
                        items.set(i, items.get(i - 1));
                    }
                    items.set(0, temp);
                    saveItems(items);
                    notifyDataSetChanged();
                    // The visible symbols are requested again after the rotation.
                    refreshVisible();
                    listView.setLock(false);
                    listView.setScrollLock(false);
                }
            });
            row.setAnimation(animation);
        }

        /**
         * Toggles the favourite for the row's symbol. On the favourites tab the row collapses and
         * is removed. On other tabs the list only refreshes, so the row's icon follows the new
         * favourite state.
         */
        public void removeItem(int position) {
            String code = items.get(position).getSymbol();
            app.toggleFavorite(code);
            if (currentTab.getTag().equals("FAVLIST")) {
                listView.setLock(true);
                scrollOffset = position - listView.getFirstVisiblePosition();
                collapseRow(listView.getChildAt(scrollOffset), position);
            } else {
                notifyDataSetChanged();
            }
        }

        /**
         * Shrinks the row from its current height to 0 over 400, locking the list until the
         * animation ends.
         */
        private void collapseRow(final View row, final int position) {
            final ViewGroup.LayoutParams layoutParams = row.getLayoutParams();
            final int originalRowHeight = row.getHeight();
            final ValueAnimator animator = ValueAnimator.ofInt(originalRowHeight, 0).setDuration(400);
            animator.start();

            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    ViewGroup.LayoutParams params = row.getLayoutParams();
                    // The height is restored before the view is used again, because the adapter
                    // recycles this view for another item.
                    params.height = originalRowHeight;
                    row.setLayoutParams(params);
                    // Only now does the item leave visibleCodes, items and storage. instruments is
                    // then reloaded from the favourites store, so later rebuilds match.
                    visibleCodes.remove(items.get(position).getSymbol());
                    items.remove(position);
                    saveItems(items);
                    adapter.notifyDataSetChanged();
                    instruments = app.getExchangeInstruments("FAVLIST");
                    listView.setLock(false);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    layoutParams.height = (Integer) valueAnimator.getAnimatedValue();
                    row.setLayoutParams(layoutParams);
                }
            });
        }

        /**
         * Cache of a row's views, kept as the row's tag: one field per table cell plus the toggle
         * icon and the move handle.
         */
        class RowHolder {
            ImageView toggleIcon;
            LinearLayout moveLayout;
            TextView codeView;
            TextView nameView;
            TextView lastPriceView;
            TextView raiseView;
            TextView raisePercentView;
            TextView buyPriceView;
            TextView buyVolumeView;
            TextView sellPriceView;
            TextView sellVolumeView;
            TextView turnOverView;
            TextView totalVolumeView;
            TextView tradeAmountView;
            TextView lastSettlementView;
            TextView currentOpenView;
            TextView highestView;
            TextView lowestView;
            TextView upperLimitView;
            TextView lowerLimitView;
        }
    }
}
