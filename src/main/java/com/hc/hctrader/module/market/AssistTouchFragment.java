/*
 * Floating overlay on the market chart that lists either recent trades or depth levels for one
 * contract, and can collapse to a small icon that the user drags around. The host calls
 * setContractCode to reset state and set the price format, then feeds data through appendTicks for
 * batches or onQuoteUpdate for single updates. Both paths add rows to a 50-entry ring buffer of
 * trades and rebuild the depth rows through updateDepth. TradeAdapter reads showingTrades to pick
 * its data source, and selectTab flips that flag. TouchDragListener moves the overlay inside
 * root's padding and turns short, still touches into taps that open AssistOptionsDialogFragment or
 * switch tabs.
 */
package com.hc.hctrader.module.market;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hc.hctrader.BaseFragment;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.TradeInfo;
import com.hc.hctrader.util.AppLog;
import com.hc.hctrader.util.RingBuffer;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.a.a.market.DepthLevel;
import com.lk.a.a.market.Order;
import com.lk.jgjtrader.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 提供分时点按操作的浮层
 *
 */
public class AssistTouchFragment extends BaseFragment {

    private TextView handicapTitle;
    private TextView detailsTitle;
    private View itemDetailsSelectedFlag;
    private View itemHandicapSelectedFlag;
    private View root;
    private View body;
    private View assistTouchIcon;
    private View assistTouch;

    private String contractCode;
    private NumberFormat priceFormat;

    /**
     * Holds only the latest 50 trade rows for the trades tab; the adapter is given this same
     * instance, so adding to it or clearing it here changes what the list shows.
     */
    private RingBuffer<TradeInfo> tradeBuffer = new RingBuffer<>(50);
    private ListView listView;
    private TradeAdapter adapter;

    /**
     * Last tick seen; its first price and first amount go into each new trade row as the preceding
     * quote, and setContractCode sets it back to null.
     */
    private Order previousTick;
    private AppSettings settings = AppSettings.getInstance();
    private Map<String, Object> extras = new HashMap<>();

    /**
     * Read once at construction: a move larger than touchSlop on either axis makes a touch a drag,
     * and a touch lasting tapTimeout or longer is not a tap.
     */
    private int touchSlop = settings.getTouchSlop();
    private int tapTimeout = settings.getTapTimeout();

    /**
     * true makes the adapter show tradeBuffer; false makes it show the depth rows in tradeList.
     */
    private boolean showingTrades = true;
    private List<TradeInfo> tradeList;
    private static String[] handicapDescriptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tradeList = new ArrayList<>();
        handicapDescriptions = getResources().getStringArray(R.array.handicap_des);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The adapter is built here, before onCreateView attaches it to the list, and wraps the
        // same extras map and trade buffer that this fragment holds.
        adapter = new TradeAdapter(getActivity(), extras, tradeBuffer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_marketchart_assisttouch, container, false);
        root = view.findViewById(R.id.root);
        body = view.findViewById(R.id.body);

        listView = (ListView) view.findViewById(R.id.listview);
        listView.setAdapter(adapter);
        // Double tap and long press on the list both toggle between the expanded panel and the
        // icon.
        final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                AppLog.error("onDoubleTap");
                toggleAssistTouch();
                return super.onDoubleTap(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                AppLog.error("onLongPress");
                toggleAssistTouch();
                super.onLongPress(e);
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                return gestureDetector.onTouchEvent(event);
            }
        });

        // One listener instance serves both the icon and the panel header and tells them apart by
        // view id.
        TouchDragListener touchDragListener = new TouchDragListener();

        assistTouchIcon = view.findViewById(R.id.assisttouch_icon);
        assistTouch = view.findViewById(R.id.assisttouch);
        handicapTitle = (TextView) view.findViewById(R.id.handicapTitle);
        detailsTitle = (TextView) view.findViewById(R.id.detailsTitle);
        itemDetailsSelectedFlag = view.findViewById(R.id.itemDetailsSelectedFlag);
        itemHandicapSelectedFlag = view.findViewById(R.id.itemHandicapSelectedFlag);
        View details_handicap = view.findViewById(R.id.details_handicap);
        assistTouchIcon.setOnTouchListener(touchDragListener);
        details_handicap.setOnTouchListener(touchDragListener);

        return view;
    }

    /**
     * Maps the dialog's codes to actions: 1 shows trades, 2 shows depth, and 3 casts the host to
     * MarketChartActivity, so that code requires that activity, and shows its investor list.
     */
    private void showOptionsDialog() {
        AssistOptionsDialogFragment dialogFragment = new AssistOptionsDialogFragment();
        dialogFragment.showOptions(getChildFragmentManager(), new AssistOptionsDialogFragment.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int what) {
                switch (what) {
                    case 1:
                        selectTab(false);
                        break;
                    case 2:
                        selectTab(true);
                        break;
                    case 3:
                        MarketChartActivity activity = (MarketChartActivity) getActivity();
                        activity.setInvestorListVisible(true);
                        break;

                }
            }
        });
    }

    private void onDetailsAreaTap(View v, MotionEvent event) {
        // x is relative to the header, so a tap on its right half picks depth and a tap on its
        // left half picks trades; on a 300 px header, x=200 gives depth and x=100 gives trades.
        if (
                event.getX() > v.getWidth() / 2.0f
                ) {
            selectTab(true);
        } else {
            selectTab(false);
        }
    }

    private void selectTab(boolean price) {
        // A visible icon means the panel is collapsed, so choosing a tab expands it first to make
        // the chosen list visible.
        if (assistTouchIcon.isShown()) {
            toggleAssistTouch();
        }

        detailsTitle.setTextColor(getResources().getColor(R.color.marketchart_assisttouch_text_normal));
        handicapTitle.setTextColor(getResources().getColor(R.color.marketchart_assisttouch_text_normal));
        itemDetailsSelectedFlag.setVisibility(View.INVISIBLE);
        itemHandicapSelectedFlag.setVisibility(View.INVISIBLE);
        if (price) {
            // Depth rows read from the top with no auto-scroll; trades stack from the bottom and
            // always scroll to the newest row as rows arrive.
            listView.setStackFromBottom(false);
            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            showingTrades = false;
            handicapTitle.setTextColor(getResources().getColor(R.color.marketchart_assisttouch_text_pressed));
            itemHandicapSelectedFlag.setVisibility(View.VISIBLE);

        } else {
            listView.setStackFromBottom(true);
            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            showingTrades = true;
            detailsTitle.setTextColor(getResources().getColor(R.color.marketchart_assisttouch_text_pressed));
            itemDetailsSelectedFlag.setVisibility(View.VISIBLE);

        }
        // Needed because getCount and getView switch their data source on showingTrades.
        adapter.notifyDataSetChanged();
    }

    private void toggleAssistTouch() {
        boolean iconShown = assistTouchIcon.isShown();
        // Defaults: the left padding edge and the current top; the checks below may move the panel
        // to the right or bottom edge instead.
        float finalX = root.getPaddingLeft();
        float finalY = body.getY();
        if (iconShown) {
            // The hidden view is set INVISIBLE, not GONE, so it keeps its laid-out size; the
            // widths and heights read below rely on that.
            assistTouchIcon.setVisibility(View.INVISIBLE);
            assistTouch.setVisibility(View.VISIBLE);

            float halfWidth = assistTouchIcon.getWidth() / 2.0f;
            float halfHeight = assistTouchIcon.getHeight() / 2.0f;

            // Finds the side from the icon's centre. With a root 1000 wide and an icon 100 wide,
            // body x=460 gives 510 > 500, so the panel snaps to 1000 - paddingRight - panel width.
            boolean windowOnRight = body.getX() + halfWidth > root.getWidth() / 2.0f;
            if (windowOnRight) {
                finalX = root.getWidth() - root.getPaddingRight() - assistTouch.getWidth();
            }

            // When expanding in the lower half, the panel is pinned to root's bottom so the taller
            // panel stays on screen; collapsing keeps the current y.
            boolean windowOnBottom = body.getY() + halfHeight > root.getHeight() / 2.0f;
            if (windowOnBottom) {
                finalY = root.getHeight() - assistTouch.getHeight();
            }
        } else {
            assistTouchIcon.setVisibility(View.VISIBLE);
            assistTouch.setVisibility(View.INVISIBLE);
            float halfWidth = assistTouchIcon.getWidth() / 2.0f;
            boolean windowOnRight = body.getX() + halfWidth > root.getWidth() / 2.0f;
            if (windowOnRight) {
                finalX = root.getWidth() - root.getPaddingRight() - assistTouchIcon.getWidth();
            }
        }
        body.setX(finalX);
        body.setY(finalY);
    }

    /**
     * Builds trade rows from a batch, skipping ticks whose getTriggerFlag value, used here as
     * volume, is zero. Every tick still becomes previousTick, so a row's previous first price and
     * amount come from the tick just before it, even when that tick had no trade. The first tick
     * after a reset gets a row with volume 0 and no previous quote. previousTick is called with
     * updateDepth at the end, so an empty list is valid only after some tick has been seen.
     */
    public void appendTicks(List<Order> ticks) {
        List<TradeInfo> tradeInfos = new ArrayList<>();
        for (Order tick : ticks) {

            long currentVolume = tick.getTriggerFlag();
            if (currentVolume != 0) {
                TradeInfo tradeInfo;
                if (previousTick != null) {
                    tradeInfo = new TradeInfo(TradeTextFormat.shortTimeFormat()
                            .format(new Date(tick.getCreateTime())),
                            tick.getPrice(),
                            (int) currentVolume,
                            tick.getCommission(),
                            previousTick.getFirstAmount(),
                            previousTick.getFirstPrice(),
                            tick.getFlowNo()
                    );
                } else {
                    tradeInfo = new TradeInfo(TradeTextFormat.shortTimeFormat()
                            .format(new Date(tick.getCreateTime())),
                            tick.getPrice(), 0, tick.getCommission());
                }
                tradeInfos.add(tradeInfo);
            }
            // Keeps the tick object itself, whereas onQuoteUpdate copies into an Order it
            // allocates.
            previousTick = tick;
        }

        if (tradeInfos.size() > 0) {
            // Rows are added in one addAll and the list is notified only when at least one row was
            // built.
            tradeBuffer.addAll(tradeInfos);
            adapter.notifyDataSetChanged();
        }
        updateDepth(previousTick);
    }

    /**
     * Resets all per-contract state. It must run before any row is drawn, because getView formats
     * prices with priceFormat, which is set only here.
     */
    public void setContractCode(String code) {
        contractCode = code;
        tradeBuffer.clear();

        priceFormat = TradeTextFormat.getPrecisionFormat(code);

        extras.clear();
        adapter.notifyDataSetChanged();
        previousTick = null;
    }

    /**
     * An order counts as a trade update only when getCloseCount equals 513 and getExitLots is
     * non-zero; any other order only refreshes depth. The row is built before previousTick is
     * overwritten, so it carries the preceding quote. It is added to the buffer only when
     * getTriggerFlag is non-zero.
     */
    public void onQuoteUpdate(Order order) {
        if (order.getCloseCount() == 513) {
            if (order.getExitLots() != 0) {
                TradeInfo tradeInfo;
                if (previousTick != null) {
                    tradeInfo = new TradeInfo(TradeTextFormat.shortTimeFormat()
                            .format(new Date(order.getCreateTime())),
                            order.getPrice(),
                            order.getTriggerFlag(),
                            order.getCommission(),
                            previousTick.getFirstAmount(),
                            previousTick.getFirstPrice(),
                            order.getFlowNo()
                    );
                } else {
                    tradeInfo = new TradeInfo(TradeTextFormat.shortTimeFormat()
                            .format(new Date(order.getCreateTime())),
                            order.getPrice(), 0, order.getCommission());
                }
                // 有成交
                if((order.getTriggerFlag() != 0)) {
                    tradeBuffer.add(tradeInfo);
                    adapter.notifyDataSetChanged();
                }

                updateDepth(order);

                // Allocated once and then reused, so later updates copy into the same object
                // through copyFrom.
                if (previousTick == null) {
                    previousTick = new Order();
                }
                previousTick.copyFrom(order);
            }
        } else{
            // 更新信息
            updateDepth(order);
        }
    }


    /**
     * 更新行情
     * @param tick
     */
    private void updateDepth(Order tick) {
        // Rebuilds tradeList from the order's depth levels. Each level with a non-zero price adds
        // a buy row (price, volume, -1) at the end and a sell row (getAmount as price, getOrders
        // as volume, 1) at the front, so the sells appear in reverse level order above the buys;
        // two levels give sell2, sell1, buy1, buy2. Labels use the level index i, wrapped modulo
        // the numeral array. A skipped zero-price level does not shift the labels: if level 0 is
        // skipped, the first rows use index 1.
        List<DepthLevel> list = tick.getFills();
        tradeList.clear();
        Resources resources = settings.getContext().getResources();
        String[] mNums = resources.getStringArray(R.array.chinese_numbers);
        for (int i = 0; i < list.size(); ++i) {
            DepthLevel level = list.get(i);
            if (level.getPrice() == 0) {
                continue;
            }
            // getResources needs the fragment to be attached, while the numeral array above comes
            // from the application context.
            TradeInfo tradeInfo = new TradeInfo(getResources()
                    .getString(R.string.buy) + mNums[i % mNums.length], level.getPrice(),
                    level.getVolume(), -1);
            tradeList.add(tradeInfo);
            tradeInfo = new TradeInfo(getResources()
                    .getString(R.string.sell) + mNums[i % mNums.length], level.getAmount(),
                    level.getOrders(), 1);
            tradeList.add(0, tradeInfo);
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Holds a row's subviews in the row's tag, so a recycled row skips findViewById.
     */
    public class ItemViewHolder {
        public TextView text;
        public TextView price;
        public TextView volume;
    }

    /**
     * On ACTION_DOWN it records the raw pointer position; moves past touchSlop start a drag that
     * moves body; on UP or CANCEL, a touch that never dragged and lasted less than tapTimeout
     * counts as a tap. It always returns true so it receives the whole gesture.
     */
    private class TouchDragListener implements View.OnTouchListener {

        /**
         * Raw screen coordinates of the last point handled; they are raw rather than view-relative
         * because body moves under the finger.
         */
        float lastX;
        float lastY;
        // true until the pointer moves beyond the touch slop, i.e. the gesture still counts as a tap
        boolean drag = true;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.performClick();
            float currentX;
            float currentY;

            float tX;
            float tY;

            int right;
            int bottom;

            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    drag = true;
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    currentX = event.getRawX();
                    currentY = event.getRawY();
                    tX = currentX - lastX;
                    tY = currentY - lastY;
                    // Until a move exceeds touchSlop, jitter is ignored and lastX/lastY stay at
                    // the down point, so the first drag step covers the whole distance: with a
                    // slop of 8, a 10 px move shifts body by 10 px.
                    if (drag && !(Math.abs(tY) > touchSlop) && !(Math.abs(tX) > touchSlop)) {
                        break;
                    }
                    drag = false;
                    // The clamp uses the size of the visible child, the icon or the expanded
                    // panel, rather than the size of the touched view.
                    if (v.getId() == R.id.assisttouch_icon) {
                        v = assistTouchIcon;
                    } else if (v.getId() == R.id.details_handicap) {
                        v = assistTouch;
                    }

                    // Keeps body inside root's padding. With root 1000 wide, padding 0 and a child
                    // 300 wide, a target x of 750 is clamped to 700.
                    float affectX = tX + body.getX();
                    float affectY = tY + body.getY();

                    if (affectX < root.getPaddingLeft())
                        affectX = root.getPaddingLeft();
                    if (affectY < root.getPaddingTop())
                        affectY = root.getPaddingTop();
                    right = root.getWidth() - root.getPaddingRight() - v.getWidth();
                    bottom = root.getHeight() - root.getPaddingBottom() - v.getHeight();
                    if (affectX > right)
                        affectX = right;
                    if (affectY > bottom)
                        affectY = bottom;
                    body.setX(affectX);
                    body.setY(affectY);

                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // CANCEL is handled like UP, so a short cancelled touch without a drag also
                    // counts as a tap.
                    long dt = event.getEventTime() - event.getDownTime();
                    if (drag && dt < tapTimeout) {
                        int id = v.getId();
                        switch (id) {
                            case R.id.assisttouch_icon:
                                showOptionsDialog();
                                break;
                            case R.id.details_handicap:
                                onDetailsAreaTap(v, event);
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }

            return true;
        }
    }

    private class TradeAdapter extends BaseAdapter {

        private Map<String, Object> extras;
        private RingBuffer<TradeInfo> tradeBuffer;
        private Context context;

        public TradeAdapter(Context context, Map<String, Object> extras, RingBuffer<TradeInfo> tradeBuffer) {
            this.extras = extras;
            this.context = context;
            this.tradeBuffer = tradeBuffer;
        }

        @Override
        public int getCount() {
                    // Follows showingTrades, so the adapter must be notified after the flag
                    // changes.
                    return showingTrades ? tradeBuffer.size() : tradeList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            if (convertView == null) {
                holder = new ItemViewHolder();
                convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.item_marketchart_assisttouch, parent, false);
                holder.text = (TextView) convertView.findViewById(R.id.text);
                holder.price = (TextView) convertView.findViewById(R.id.price);
                holder.volume = (TextView) convertView.findViewById(R.id.volume);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            // Trade rows colour the price by its difference from getLastSettlement, and the volume
            // by position difference against the price and the buy and sell prices. Depth rows
            // colour both columns by the row's getLastSettlement value.
            if(showingTrades) {
                TradeInfo tradeInfo = tradeBuffer.get(position);
                holder.text.setText(tradeInfo.getText());
                holder.price.setText(TradeTextFormat.colorizeBySignText(tradeInfo.getPrice() - tradeInfo.getLastSettlement(),
                        priceFormat.format(tradeInfo.getPrice())));
                holder.volume.setText(TradeTextFormat.colorizeByRange(tradeInfo.getPositionDifference(), tradeInfo.getVolume(),
                        tradeInfo.getPrice(), tradeInfo.getBuyPrice(), tradeInfo.getSellPrice()));

            }else {
                TradeInfo tradeInfo = tradeList.get(position);
                holder.text.setText(tradeInfo.getText());
                holder.price.setText(TradeTextFormat.colorizeBySignText(tradeInfo.getLastSettlement(),
                        priceFormat.format(tradeInfo.getPrice())));
                holder.volume.setText(TradeTextFormat.colorizeIntBySign(tradeInfo.getLastSettlement(), tradeInfo.getVolume()));
            }
            return convertView;
        }

    }
}
