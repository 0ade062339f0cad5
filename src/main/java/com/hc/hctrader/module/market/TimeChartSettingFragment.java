/*
 * Builds the settings panel for the intraday time chart and keeps each control in step with
 * AppSettings: the scroll-bar mode, assist touch, the position, order and strategy line switches,
 * the lock, screen rotation and the quick trade panel choice. loadSymbol looks up the product's
 * trading segments, and buildScale turns them into time labels on the CustomScrollBar and a row of
 * label buttons, then restores the cursor positions saved for that product code. Scroll and click
 * events on the bar report the visible range to the host through ChartCallback and save the
 * cursors as a comma-separated string, both in memory and in AppSettings. The host context must
 * implement ChartCallback because onAttach casts it, and onCreateView must run before loadSymbol
 * because buildScale uses views created there.
 */
package com.hc.hctrader.module.market;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.hc.hctrader.BaseFragment;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.custom.CheckableImageButton;
import com.hc.hctrader.module.custom.CustomScrollBar;
import com.hc.hctrader.module.custom.DialogHelper;
import com.lk.a.a.market.Instrument;
import com.lk.a.a.market.TradeSegment;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.base.quote.util.TimeUtils;
import com.lk.jgjtrader.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every tap target (reset, row containers, trade panel row and scale label buttons) registers this
 * instance as its listener, and onClick routes each tap by view id.
 */
public class TimeChartSettingFragment extends BaseFragment implements View.OnClickListener, TimeChartFragment.SelectionListener {
    private final AppSettings settings = AppSettings.getInstance();
    private Switch scrollBarSwitch;
    private ChartCallback callback;
    private CustomScrollBar scrollBar;
    /**
     * Cursor strings by product code, filled lazily by loadCachedValue and overwritten by
     * saveValue so repeated loads skip AppSettings.
     */
    private Map<String, String> valueCache = new HashMap();
    private String currentCode;
    /**
     * Hour-minute labels keyed by scale position; the TreeMap keeps keys ascending, so buildScale
     * walks them left to right, and labels at the same position collapse into one entry.
     */
    private Map<Double, String> priceLabels = new TreeMap();
    /**
     * First and last scale positions, set by buildScale; they bound the full range used by the
     * reset paths and the show-position cases.
     */
    private double startValue = 0.0D;
    private double endValue = 1.0D;
    private RadioGroup tradePanelItems;
    private View segmentChartView;
    private LinearLayout timeItemRoot;
    /**
     * Segments of the current product; null until loadSymbol finds them, and convertIndex and the
     * scroll-bar switch listener both read it.
     */
    private List<TradeSegment> sessions;
    private Switch assistTouchSwitch;
    private Switch positionLineSwitch;
    private Switch strategyLineSwitch;
    private Switch orderLineSwitch;
    private CheckableImageButton lockButton;
    /**
     * 按品种代码保存的交易时间段.
     */
    private Map<String, List<TradeSegment>> sessionsByCode = (Map) settings.checkSession(getContext()).getAttribute("com.lk.lktrader.trading_sig");

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the host does not implement ChartCallback; the listeners
        // below call callback without null checks.
        callback = ((ChartCallback) context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_marketchart_timechart_setting, container, false);

        timeItemRoot = ((LinearLayout) root.findViewById(R.id.time_item_root));
        // The segment view is sized from the saved scroll-bar setting here, before the switch
        // exists, so its height is right even when the switch listener never fires.
        initTradePanel(root);  //初始化交易面板
        initScrollBar(root);   //初始化滚动条
        initSegmentView(root); //初始化分段显示图

        //时间等分控制
        scrollBarSwitch = ((Switch) root.findViewById(R.id.scroll_bar_switch));
        // The listener is attached before the saved state is applied, so a saved "on" state fires
        // it once, which sets the track drawable, shows the segment view and writes the setting
        // back.
        initScrollBarSwitch(scrollBarSwitch);
        scrollBarSwitch.setChecked(settings.getTimeChartScrollbar());

        root.findViewById(R.id.reset).setOnClickListener(this);

        // 辅助触屏操作
        assistTouchSwitch = ((Switch) root.findViewById(R.id.assist_touch_switch));
        initAssistTouchSwitch(assistTouchSwitch);
        // A saved assist mode of 0 means the switch is on; because the listener is already
        // attached, that case immediately reports mode 0 through callback.onModeChanged.
        assistTouchSwitch.setChecked(this.settings.getAssistTouchMode() == 0);
        root.findViewById(R.id.assist_touch_switch_item).setOnClickListener(this);

        initLineSwitches(root);

        //锁定
        lockButton = ((CheckableImageButton) root.findViewById(R.id.lock));
        // The click handler toggles the button by hand, so the saved startup flag is the only
        // source of its state.
        lockButton.setChecked(settings.getStartupFlag());
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle runs first, so both the saved flag and the message reflect the new
                // state.
                lockButton.toggle();
                settings.setStartupFlag(lockButton.isChecked());
                settings.showMessage(lockButton.isChecked() ? "锁定分时图显示区域。" : "分时图追踪显示最新行情。");
            }
        });

        //方向锁定
        CheckableImageButton screenRotateChecker = (CheckableImageButton) root.findViewById(R.id.screen_rotate_lock);
        // The button is inverted against the setting: checked means rotation is disabled, and the
        // listener writes the negation back.
        screenRotateChecker.setChecked(!settings.getScreenRotateEnable());
        screenRotateChecker.setOnCheckedChangeListener(new CheckableImageButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                settings.setScreenRotateEnable(!checked);
            }
        });
        return root;
    }

    @SuppressWarnings("deprecation")
    private void initLineSwitches(View view) {
        RelativeLayout positionContainer = (RelativeLayout) view.findViewById(R.id.position_line_switch_container);
        positionLineSwitch = (Switch) view.findViewById(R.id.position_line_switch);
        RelativeLayout orderContainer = (RelativeLayout) view.findViewById(R.id.order_line_switch_container);
        orderLineSwitch = (Switch) view.findViewById(R.id.order_line_switch);
        RelativeLayout strategyContainer = (RelativeLayout) view.findViewById(R.id.strategy_line_switch_container);
        strategyLineSwitch = (Switch) view.findViewById(R.id.strategy_line_switch);
        positionContainer.setOnClickListener(this);
        orderContainer.setOnClickListener(this);
        strategyContainer.setOnClickListener(this);
        // All three switch fields are assigned before any listener is built, because the position
        // listener reaches strategyLineSwitch when it turns off.
        initLineSwitch(positionLineSwitch);
        initLineSwitch(orderLineSwitch);
        initLineSwitch(strategyLineSwitch);
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void initLineSwitch(final Switch lineSwitch) {
        // The saved state is applied before the listener is attached, so restoring it writes no
        // settings, shows no dialog and does not call refresh.
        switch (lineSwitch.getId()) {
        default:
            break;
        case R.id.position_line_switch:
            lineSwitch.setChecked(settings.getPositionLine());
            break;
        case R.id.order_line_switch:
            lineSwitch.setChecked(settings.getOrderLine());
            break;
        case R.id.strategy_line_switch:
            lineSwitch.setChecked(settings.getStrategyLine());
            break;
        }
        // setThumbResource and setTrackResource need newer platform levels; if they are missing,
        // the Throwable is caught and the catch branch falls back to on/off text.
        try {
            lineSwitch.setThumbResource(R.drawable.ic_kline_switch);
            lineSwitch.setTrackResource(lineSwitch.isChecked() ? R.drawable.background_switch_on : R.drawable.background_switch_off);
            lineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    if (checked) {
                        lineSwitch.setTrackResource(R.drawable.background_switch_on);
                    } else {
                        lineSwitch.setTrackResource(R.drawable.background_switch_off);
                    }

                    switch (lineSwitch.getId()) {
                    default:
                        break;
                    case R.id.position_line_switch:
                        settings.setPositionLine(checked);
                        // Turning position lines off also unchecks the strategy switch; that call
                        // re-enters this listener for the strategy switch, which saves false and
                        // refreshes.
                        if (!checked) {
                            strategyLineSwitch.setChecked(false);
                        }
                        break;
                    case R.id.order_line_switch:
                        settings.setOrderLine(checked);
                        break;
                    case R.id.strategy_line_switch:
                        // Enabling strategy lines may open a dialog, so the strategy setting is
                        // not necessarily saved by the time refresh runs below.
                        onStrategyLineToggled(checked);
                        break;
                    }
                    callback.refresh();
                }
            });
        } catch (Throwable e) {
            lineSwitch.setTextOn(getResources().getString(R.string.switch_on));
            lineSwitch.setTextOff(getResources().getString(R.string.switch_off));
            lineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    switch (lineSwitch.getId()) {
                    default:
                        break;
                    case R.id.position_line_switch:
                        settings.setPositionLine(checked);
                        if (!checked) {
                            strategyLineSwitch.setChecked(false);
                        }
                        break;
                    case R.id.order_line_switch:
                        settings.setOrderLine(checked);
                        break;
                    case R.id.strategy_line_switch:
                        onStrategyLineToggled(checked);
                        break;
                    }
                }
            });
        }
    }

    /**
     * Strategy lines need position lines. Enabling them while position lines are off asks for
     * confirmation, and the strategy switch stays checked but unsaved while the dialog is open.
     * Confirm checks the position switch and then saves strategy true. The negative button and
     * cancel both uncheck the strategy switch, which re-enters its listener with false and saves
     * false.
     */
    private void onStrategyLineToggled(boolean enabled) {
        if (enabled) {
            if (!positionLineSwitch.isChecked()) {
                DialogHelper.showConfirmDialog(getActivity(), "",
                        getResources().getString(R.string.strategy_line_open_warning),
                        getResources().getString(R.string.action_confirm),
                        getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Checking the position switch runs its listener, which saves the
                                // position setting and refreshes before the strategy setting is
                                // saved and refreshed again.
                                positionLineSwitch.setChecked(true);
                                settings.setStrategyLine(true);
                                callback.refresh();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                strategyLineSwitch.setChecked(false);
                                settings.setStrategyLine(false);
                            }
                        }, new DialogHelper.DialogCancelCallback() {
                            @Override
                            public void onCancel() {
                                strategyLineSwitch.setChecked(false);
                            }
                        });
            } else {
                settings.setStrategyLine(enabled);
            }
        } else {
            settings.setStrategyLine(false);
        }
    }

    private void initSegmentView(View view) {
        segmentChartView = view.findViewById(R.id.fen_duan_xian_shi_tu);
        boolean visible = this.settings.getTimeChartScrollbar();
        ViewGroup.LayoutParams layoutParams = segmentChartView.getLayoutParams();
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT; a height of 0 hides the segment chart without
        // removing it from the layout.
        layoutParams.height = visible ? -2 : 0;
        segmentChartView.setLayoutParams(layoutParams);
    }

    /**
     * Builds one radio per string-array entry. Each radio sits inside its own inflated item view,
     * so RadioGroup, which manages only direct RadioButton children, does not make them exclusive,
     * and the listener unchecks the others by hand. The layout gives the ends their own shape:
     * with three names it uses start, normal and end, and with one name it uses the single layout.
     */
    private void initTradePanel(View view) {
        view.findViewById(R.id.trade_panel_item).setOnClickListener(this);
        int i = 0;
        this.tradePanelItems = ((RadioGroup) view.findViewById(R.id.trade_panel_items));
        String[] panelNames = getResources().getStringArray(R.array.quick_trade_panel);
        // A saved index past the array, such as 3 with three names, is reset to 0 so one button is
        // always checked.
        if (this.settings.getQuickTradePanel() >= panelNames.length) {
            this.settings.setQuickTradePanel(0);
        }
        while (i < panelNames.length) {
            View itemView;
            if (panelNames.length == 1) {
                itemView = View.inflate(getActivity(), R.layout.radio_single_general, null);
            } else {
                if (i == 0) {
                    itemView = View.inflate(this.getActivity(), R.layout.radio_start_general, null);
                } else {
                    if (i == panelNames.length - 1) {
                        itemView = View.inflate(getActivity(), R.layout.radio_end_general, null);
                    } else {
                        itemView = View.inflate(getActivity(), R.layout.radio_normal_general, null);
                    }
                }
            }

            RadioButton radioButton = (RadioButton) itemView.findViewById(R.id.rb);
            radioButton.setText(panelNames[i]);
            // The saved choice is applied before the listener is attached, so restoring it writes
            // nothing.
            if (this.settings.getQuickTradePanel() == i) {
                radioButton.setChecked(true);
            }

            final int position = i;
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    if (checked) {
                        settings.setQuickTradePanel(position);
                        // Unchecking the other buttons fires their listeners with false, which do
                        // nothing, so this loop does not recurse.
                        for (int i = 0; i < tradePanelItems.getChildCount(); i++) {
                            RadioButton otherButton = (RadioButton) tradePanelItems
                                    .getChildAt(i).findViewById(R.id.rb);
                            if (otherButton != button) {
                                otherButton.setChecked(false);
                            }
                        }
                    }
                }
            });
            this.tradePanelItems.addView(itemView);
            ++i;
        }
    }

    /**
     * 设置辅助触屏操作开关
     * @param assistSwitch 辅助触屏开关
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void initAssistTouchSwitch(final Switch assistSwitch) {
        // When on, the mode is 0; when off, the listener passes 4. The host is told through
        // onModeChanged before the mode is saved.
        try{
            //辅助控制按钮
            assistSwitch.setThumbResource(R.drawable.ic_kline_switch);
            assistSwitch.setTrackResource(assistSwitch.isChecked() ? R.drawable.background_switch_on : R.drawable.background_switch_off);
            assistSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    int i = 4;
                    if (checked) {
                        //若启用：0
                        i = 0;
                        assistSwitch.setTrackResource(R.drawable.background_switch_on);
                    } else {
                        assistSwitch.setTrackResource(R.drawable.background_switch_off);
                    }
                    callback.onModeChanged(i);
                    settings.setAssistTouchMode(i);
                }
            });
        } catch (Throwable e) {
            // The fallback only sets on/off texts and attaches no listener.
            assistSwitch.setTextOn(this.getResources().getString(R.string.switch_on));
            assistSwitch.setTextOff(this.getResources().getString(R.string.switch_off));
        }
    }

    private void initScrollBar(View view) {
        this.scrollBar = ((CustomScrollBar) view.findViewById(R.id.scroll_bar));

        this.scrollBar.setOnScrollListener(new CustomScrollBar.ScrollListener() {
            @Override
            public String formatValue(double value) {
                // Adding 0.5 and truncating rounds non-negative positions to the nearest integer:
                // 12.4 gives 12 and 12.6 gives 13.
                return formatIndexLabel((int) (0.5D + value));
            }

            @Override
            public void onScroll(double start, double end, double[] periods) {
                if (callback != null) {
                    // The flag is true only when the bar reports cursor positions, and only then
                    // are they saved.
                    callback.onRangeChanged(start, end, periods != null);

                    if (periods != null) {
                        StringBuilder valueBuilder = new StringBuilder();
                        for (int i = 0; i < periods.length; i++) {
                            valueBuilder.append(periods[i] + ",");
                        }

                        // Drops the trailing comma: periods {30.0, 90.0} build "30.0,90.0," and
                        // are stored as "30.0,90.0".
                        valueBuilder.delete(valueBuilder.length() - 1, valueBuilder.length());
                        // Saved under currentCode, the product code set by loadSymbol, so every
                        // contract of one product shares its cursors.
                        saveValue(currentCode, valueBuilder.toString());
                    }
                }
            }
        });

        this.scrollBar.setOnClickListener(new CustomScrollBar.ClickListener() {
            @Override
            public void onClick(double start, double end, double[] periods) {
                if (callback != null) {
                    // A click always counts as a user action and always saves the cursor
                    // positions.
                    callback.onRangeChanged(start, end, true);

                    StringBuilder valueBuilder = new StringBuilder();
                    for (int i = 0; i < periods.length; i++) {
                        valueBuilder.append(periods[i] + ",");
                    }

                    valueBuilder.delete(valueBuilder.length() - 1, valueBuilder.length());
                    saveValue(currentCode, valueBuilder.toString());
                }
            }
        });
    }

    /**
     * Segments and saved cursors are keyed by product code, not by the contract code passed in. An
     * unknown code changes nothing. A known product without segments still updates currentCode,
     * sets sessions to null and leaves the old scale on screen.
     */
    public void loadSymbol(String code) {
        Instrument ins = InstrumentCache.getInstrumentByCode(code);
        if (ins != null) {
            currentCode = ins.getProductCode();
            if (sessionsByCode != null) {
                sessions = sessionsByCode.get(ins.getProductCode());
                if (sessions != null) {
                    buildScale(ins, sessions);
                }
            }
        }
    }

    /**
     * 创建刻度
     */
    private void buildScale(Instrument ins, List<TradeSegment> segments) {
        this.timeItemRoot.removeAllViews();
        this.priceLabels.clear();
        // The first segment gives both a start and an end label, and later segments give only
        // their end. A label's position is startX plus the segment's length in sequence units:
        // startX 0, sequence 100 and endSequence 220 put labels at 0 and 120. A second segment
        // with startX 120, sequence 300 and endSequence 360 adds a label at 180.
        TradeSegment segment = segments.get(0);
        this.scrollBar.clearLabels();
        double index = segment.getStartX();
        String label = TimeUtils.formatHourMinute(segment.getSequence());
        scrollBar.addLabel(index, label);
        priceLabels.put(index, label);

        index = segment.getStartX() + segment.getEndSequence() - segment.getSequence();
        label = TimeUtils.formatHourMinute(segment.getEndSequence());
        scrollBar.addLabel(index, label);
        priceLabels.put(index, label);
        for (int i = 1; i < segments.size(); i++) {
            segment = segments.get(i);
            index = segment.getStartX() + segment.getEndSequence() - segment.getSequence();
            label = TimeUtils.formatHourMinute(segment.getEndSequence());
            scrollBar.addLabel(index, label);
            priceLabels.put(index, label);
        }
        // The loop walks the keys in ascending order: the first key becomes startValue with the
        // start layout, the last becomes endValue with the end layout, and the rest use the middle
        // layout.
        int i = 0;
        Iterator ite = priceLabels.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry entry = (Map.Entry) ite.next();
            View button;
            if (i == 0) { //第一个
                button = View.inflate(getActivity(), R.layout.radiobutton_start, null);
                startValue = ((Double) entry.getKey()).doubleValue();
            } else if (i == priceLabels.size() - 1) { //最后一个
                button = View.inflate(getActivity(), R.layout.radiobutton_end, null);
                endValue = ((Double) entry.getKey()).doubleValue();
            } else { // 中间的刻度
                button = View.inflate(getActivity(), R.layout.radiobutton_other, null);
            }
            CompoundButton radio = ((CompoundButton) button.findViewById(R.id.rb));
            // The radio's id is R.id.rb, so its click lands in the rb case of onClick, which reads
            // the Double position stored as its tag.
            radio.setOnClickListener(this);
            radio.setText((CharSequence) entry.getValue());
            radio.setTag(entry.getKey());
            this.timeItemRoot.addView(button);
            ++i;

        }

        // Saved cursors such as "30.0,90.0" are parsed to floats. The product's show position
        // picks the range: 0 gives start to 30, 1 gives 30 to 90, and 2 gives 90 to the end. Any
        // other value leaves the range as it was, and the cursors are restored either way.
        String timeRange = loadCachedValue(currentCode);
        if (!TextUtils.isEmpty(timeRange)) {
            String timeRangeSegment[] = timeRange.split(",");
            float[] timeRangeThousand = new float[timeRangeSegment.length];
            for (int j = 0; j < timeRangeSegment.length; j++) {
                timeRangeThousand[j] = Float.parseFloat(timeRangeSegment[j]);
            }

            switch (settings.getTimeChartShowPos(ins.getProductCode())) {
                case 0:
                    scrollBar.setRange(startValue, timeRangeThousand[0]);
                    break;
                case 1:
                    scrollBar.setRange(timeRangeThousand[0], timeRangeThousand[1]);
                    break;
                case 2:
                    scrollBar.setRange(timeRangeThousand[1], endValue);
            }

            this.scrollBar.setCursorX(timeRangeThousand);
            this.scrollBar.invalidate();
        } else {
            // With no saved cursors, the bar shows every segment and its cursors are reset.
            scrollBar.setRange(startValue, endValue);
            this.scrollBar.resetCursors();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Does nothing until the scale is built; then it clicks the first and last labels, each
            // being the first child of its item view.
            case R.id.reset:
                if (this.timeItemRoot.getChildCount() == 0) {
                    break;
                }
                ((ViewGroup) this.timeItemRoot.getChildAt(0)).getChildAt(0).performClick();
                ((ViewGroup) this.timeItemRoot.getChildAt(this.timeItemRoot.getChildCount() - 1)).getChildAt(0).performClick();
                break;
            case R.id.scroll_bar_switch_item:
                // The segment view is resized to the new state before the switch flips; the switch
                // listener then resizes it again and saves the setting.
                setSegmentVisible(!this.scrollBarSwitch.isChecked());
                this.scrollBarSwitch.setChecked(!this.scrollBarSwitch.isChecked());
                break;
            case R.id.assist_touch_switch_item:
                this.assistTouchSwitch.setChecked(!this.assistTouchSwitch.isChecked());
                break;
            case R.id.trade_panel_item:
                for (int i = 0; i < this.tradePanelItems.getChildCount(); i++) {
                    if (((RadioButton) this.tradePanelItems.getChildAt(i).findViewById(R.id.rb)).isChecked()) {
                        // Moves to the next panel and wraps around: with three items and index 2
                        // checked, index 0 is checked next. Checking it fires its listener, which
                        // saves the index and unchecks the others. If nothing is checked, nothing
                        // changes.
                        int next = (i + 1) % this.tradePanelItems.getChildCount();
                        ((RadioButton) this.tradePanelItems.getChildAt(next).findViewById(R.id.rb)).setChecked(true);
                        break;
                    }
                }
                break;
            case R.id.position_line_switch_container:
                this.positionLineSwitch.setChecked(!this.positionLineSwitch.isChecked());
                break;
            case R.id.order_line_switch_container:
                this.orderLineSwitch.setChecked(!this.orderLineSwitch.isChecked());
                break;
            case R.id.strategy_line_switch_container:
                this.strategyLineSwitch.setChecked(!this.strategyLineSwitch.isChecked());
                break;
            case R.id.rb://点击按钮
                // The tag is the scale position that buildScale stored on the label button.
                this.scrollBar.selectLabel((Double) view.getTag(), (CompoundButton) view, 1);
                break;
            default:
                break;
        }
    }

    /**
     * 将刻度位置格式化为时间
     */
    private String formatIndexLabel(int index) {
        // Any exception during conversion yields "NAN", including the null pointer thrown when no
        // segments are loaded.
        String str = "NAN";
        try {
            str = TimeUtils.formatHourMinute(convertIndex(index));
            return str;
        } catch (Exception e) {}
        return str;
    }

    /**
     * Maps a scale position back to a sequence value, assuming segments are ordered by startX. It
     * finds the last segment that starts at or before the position and adds the offset into it.
     * With A(startX 0, seq 100) and B(startX 120, seq 300), index 50 gives 100 + 50 = 150 and
     * index 130 gives 300 + 10 = 310. A position before the first segment returns that segment's
     * sequence, and a negative index returns -240.
     */
    private int convertIndex(int index) throws Exception {
        if (index >= 0) {
            TradeSegment previous = null;
            Iterator iterator = this.sessions.iterator();
            while (iterator.hasNext()) {
                TradeSegment segment = (TradeSegment) iterator.next();
                if (index < segment.getStartX()) {
                    int i;
                    if (previous == null) {
                        i = segment.getSequence();
                        return i;
                    }
                    i = previous.getSequence() + index - previous.getStartX();
                    return i;
                }
                previous = segment;
            }
            return previous.getSequence() + index - previous.getStartX();
        }
        return -240;
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void initScrollBarSwitch(final Switch scrollBarSwitch) {
        // Same fallback scheme as the other switches: drawable styling with a listener, or on/off
        // text only when the drawable methods are missing.
        try {
            scrollBarSwitch.setThumbResource(R.drawable.ic_kline_switch);
            scrollBarSwitch.setTrackResource(scrollBarSwitch.isChecked() ? R.drawable.background_switch_on : R.drawable.background_switch_off);
            scrollBarSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    if (checked) {
                        scrollBarSwitch.setTrackResource(R.drawable.background_switch_on);
                    } else {
                        scrollBarSwitch.setTrackResource(R.drawable.background_switch_off);
                        // 整体显示时，不显示滚动条，这时起、始为全部交易时间段。
                        if (sessions != null) {
                            // Only runs once segments are loaded, so startValue and endValue come
                            // from a built scale rather than the 0 and 1 defaults.
                            callback.onRangeChanged(startValue, endValue, true);
                            scrollBar.setRange(startValue, endValue);
                        }
                    }

                    setSegmentVisible(checked);
                    settings.setTimeChartScrollbar(checked);
                }
            });
            return;
        } catch (Throwable e) {
            scrollBarSwitch.setTextOn(getResources().getString(R.string.switch_on));
            scrollBarSwitch.setTextOff(getResources().getString(R.string.switch_off));
        }
    }

    /**
     * 设置分段显示图是否可见
     * @param visible 是否显示
     */
    public void setSegmentVisible(boolean visible) {
        // Public so that the scroll-bar row click and the switch listener share one resize path.
        ViewGroup.LayoutParams layoutParams = segmentChartView.getLayoutParams();
        if (visible) {
            layoutParams.height = -2;
        } else {
            layoutParams.height = 0;
        }
        segmentChartView.setLayoutParams(layoutParams);
    }

    private String loadCachedValue(String code) {
        String str = valueCache.get(code);
        // A missing or empty cache entry falls through to AppSettings, and whatever comes back is
        // cached; an empty value is therefore looked up again on the next call.
        if (TextUtils.isEmpty(str)) {
            str = settings.getTimePoint(code);
            valueCache.put(code, str);
        }
        return str;
    }

    private void saveValue(String code, String value) {
        // Writes both stores, so loadCachedValue returns the new value without reading
        // AppSettings.
        this.settings.setTimePoint(code, value);
        this.valueCache.put(code, value);
    }

    /**
     * Implemented by the host context. onRangeChanged receives scale positions and whether they
     * came from the user's cursors, onModeChanged receives the assist mode (0 or 4), and refresh
     * follows line switch changes.
     */
    public static abstract interface ChartCallback {
        public abstract void onRangeChanged(double start, double end, boolean userAction);

        public abstract void onModeChanged(int mode);

        public abstract void refresh();
    }

}
