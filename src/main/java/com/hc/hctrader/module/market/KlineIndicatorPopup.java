/*
 * Shows a bottom popup listing technical indicators in expandable groups built from a
 * comma-separated "name_class" setting, with switches that rewrite the comma-separated
 * selected-indicator setting. Group and item switches both write through AppSettings. The adapter
 * listens for that setting, reloads its selection set and redraws, so every switch reflects the
 * stored string. show registers a broadcast receiver that closes the popup on a pause action, and
 * onDismiss unregisters it, so each show pairs with one dismissal. Tapping an indicator opens its
 * own parameter popup with any saved arguments.
 */
package com.hc.hctrader.module.market;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.market.indicator.IndicatorPopup;
import com.hc.hctrader.util.ClickThrottle;
import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 技术指标选择弹出层
 *
 */
public class KlineIndicatorPopup implements View.OnClickListener, ExpandableListView.OnChildClickListener,
    PopupWindow.OnDismissListener {

  private PopupWindow popup;
  private AppSettings settings = AppSettings.getInstance();
  private Context     context;
  private View        anchor;
  /**
   * Created anew on each show and cleared in onDismiss.
   */
  private DismissOnPauseReceiver dismissReceiver;

  public KlineIndicatorPopup(Context context, View anchor) {
    this.context = context;
    this.anchor = anchor;

    final View layout =
        View.inflate(context, R.layout.popupwindow_marketchart_indicator_setting, null);

    layout.findViewById(R.id.back).setOnClickListener(this);
    layout.findViewById(R.id.submit).setOnClickListener(this);

    popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, true);
    // A transparent background is set on the popup.
    popup.setBackgroundDrawable(new ColorDrawable(0));
    popup.setAnimationStyle(android.R.style.Animation_InputMethod);
    popup.setOnDismissListener(this);

    setupList(layout);
  }

  private void setupList(View layout) {
    ExpandableListView listView = (ExpandableListView) layout.findViewById(R.id.container);
    Map<String, List<String>> data = buildIndicatorMap();
    listView.setAdapter(new IndicatorListAdapter(data));
    listView.setOnChildClickListener(this);
  }

  /**
   * Groups the configured indicators ("name_class" items) by their class.
   *
   * @return name of indicators to be displayed in each class
   */
  private Map<String, List<String>> buildIndicatorMap() {
    // LinkedHashMap keeps classes in first-seen order. For example "A_x,B_y,C_x" yields {x: [A,
    // C], y: [B]}. Each item must contain an underscore, since items[1] is read unconditionally.
    Map<String, List<String>> indicatorMap = new LinkedHashMap<>();
    String[] typeItems = settings.getInstrumentTypeAll().split(",");
    for (int i = 0; i < typeItems.length; i++){
      String fullName = typeItems[i].trim();
      String[] items = fullName.split("_");
      List<String> list = indicatorMap.get(items[1]);
      if ( (list == null) ) {
        list = new ArrayList<>();
        indicatorMap.put(items[1], list);
      }
      list.add(items[0]);
    }

    return indicatorMap;
  }

  public void show() {
    dismissReceiver = new DismissOnPauseReceiver(); // 注册一个广播BroadcastReceiver
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.hc.hctrader.module.market.MarketChartActivity.onPause");
    context.registerReceiver(dismissReceiver, filter);

    popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
  }

  @Override
  public void onDismiss() {
    // Runs for every dismissal path (back, submit, hide, pause broadcast), so the receiver
    // registered in show is released exactly once per showing.
    context.unregisterReceiver(dismissReceiver);
    dismissReceiver = null;
  }

  @Override
  public void onClick(View v) {
    // Both back and submit only close the popup; switch changes were already written when toggled.
    popup.dismiss();
  }

  public boolean isShowing() {
    return popup != null ? popup.isShowing() : false;
  }

  public void hide() {
    if (popup != null && popup.isShowing()) {
      popup.dismiss();
    }
  }

  public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
      long id) {
    ExpandableListAdapter adapter = parent.getExpandableListAdapter();
    String name = (String) adapter.getChild(groupPosition, childPosition);

    openIndicatorInfo(name);
    // Returning false leaves the click to the list's default handling.
    return false;
  }

  /** 打开指定技术指标的弹出层 */
  private void openIndicatorInfo(String indicator){
    // The throttle drops a rapid second tap so two parameter popups are not stacked.
    if (ClickThrottle.isDoubleTap()) {
      return;  // 双击时
    }

    IndicatorPopup indicatorPopup = new IndicatorPopup(context, anchor);
      String args = settings.getIndicator(indicator);
      if (TextUtils.isEmpty(args)) {
        // Without saved arguments only the name is passed; otherwise the array is name then
        // arguments.
        indicatorPopup.show(new String[]{indicator});
      } else {
        indicatorPopup.show(new String[]{indicator, args});
      }
  }

  private static class IndicatorListAdapter extends BaseExpandableListAdapter implements
      CompoundButton.OnCheckedChangeListener, AppSettings.ChangeListener{
    /**
     * Copied into a list so groups can be addressed by position in LinkedHashMap order.
     */
    List<Map.Entry<String, List<String>>> entries;
    Set<String> selectedIndicators;
    AppSettings settings;

    public IndicatorListAdapter(Map<String, List<String>> group) {
      entries = new ArrayList<>(group.entrySet());
      // Insertion order is kept so the string rebuilt from this set preserves the stored order.
      selectedIndicators = new LinkedHashSet<>();

      settings = AppSettings.getInstance();
      settings.addListener("IndicatorSwitchPop",this,AppSettings.ChangeType.klineIndicatorDisplayTypes);

      reloadSelected();
    }

    private void reloadSelected(){
      String[] indicators = settings.getIndicatorType().split(",");
      selectedIndicators.clear();
      Collections.addAll(selectedIndicators, indicators);
    }

    public int getGroupCount() {
      return entries.size();
    }

    public int getChildrenCount(int groupPosition) {
      return entries.get(groupPosition).getValue().size();
    }

    private String groupName(Context context, int groupPosition){
      // The group key is looked up as a string resource name, so each class key needs a matching
      // string resource.
      return context.getString(
          context.getResources().getIdentifier(getGroupKey(groupPosition), "string", context.getPackageName()));
    }

    public String getGroupKey(int groupPosition){
      return entries.get(groupPosition).getKey();
    }

    public String getChildKey(int groupPosition, int i){
      return entries.get(groupPosition).getValue().get(i);
    }

    private String childName(Context context, int groupPosition, int i){
      // Child labels come from a string resource named after the indicator plus "_NAME".
      return context.getString(
          context.getResources().getIdentifier(getChildKey(groupPosition, i)+"_NAME", "string", context.getPackageName()));
    }

    public Object getGroup(int groupPosition) {
      return getGroupKey(groupPosition);
    }

    public Object getChild(int groupPosition, int i) {
      return getChildKey(groupPosition, i);
    }

    public long getGroupId(int groupPosition) {
      return 0;
    }

    public long getChildId(int groupPosition, int i) {
      return 0;
    }

    public boolean hasStableIds() {
      return false;
    }

    private boolean hasSelectedChild(int groupPosition) {
      for (String name : entries.get(groupPosition).getValue()) {
        // "MACD" is excluded, so a group whose only selected member is MACD shows its switch off.
        if (!"MACD".equals(name) && selectedIndicators.contains(name)) {
          return true;
        }
      }
      return false;
    }

    private boolean isSelected(String indicator) {
      return selectedIndicators.contains(indicator);
    }

    private String countSelected(int groupPosition) {
      int count = 0;
      int totalCount = getChildrenCount(groupPosition);

      // Unlike hasSelectedChild, this count includes MACD. For a group [MACD, X] with only MACD
      // selected, the ratio reads "1/2" while the switch is off.
      for (String name : entries.get(groupPosition).getValue()) {
        count += (selectedIndicators.contains(name) ? 1 : 0);
      }
      return count + "/" + totalCount;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
      if (convertView == null) {
        IndicatorGroupHolder holder = new IndicatorGroupHolder(parent);
        convertView = holder.root;

        // The listener is attached only when the row is first created; the group it acts on comes
        // from the tag refreshed on every bind.
        holder.switchView.setOnCheckedChangeListener(this);
      }

      IndicatorGroupHolder holder = (IndicatorGroupHolder) convertView.getTag();
      holder.title.setText(groupName(parent.getContext(), groupPosition));
      holder.arrows.setImageResource(isExpanded ? R.drawable.arrows_up : R.drawable.arrows_down);
      holder.switchView.setTag(groupPosition);  // Switch的回调参数
      // This setChecked fires onCheckedChanged whenever the state flips. Because it passes
      // hasSelectedChild, neither branch there writes settings, so redrawing never changes the
      // selection.
      holder.switchView.setChecked(hasSelectedChild(groupPosition));
      holder.ratio.setText(countSelected(groupPosition));
      return convertView;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
      if (convertView == null) {
        IndicatorItemHolder holder = new IndicatorItemHolder(parent);
        convertView = holder.root;
      }

      IndicatorItemHolder holder = (IndicatorItemHolder) convertView.getTag();
      boolean isVol = "MACD".equals(getChildKey(groupPosition, childPosition));

      // INVISIBLE rather than GONE keeps the row layout the same while hiding the MACD switch.
      holder.indicatorSwitch.setVisibility(isVol ? View.INVISIBLE : View.VISIBLE);
      holder.title.setText(getChildKey(groupPosition, childPosition));
      // The tag must be set before setChecked because the item switch listener reads it to know
      // which indicator changed.
      holder.indicatorSwitch.setTag(getChildKey(groupPosition, childPosition));
      holder.indicatorSwitch.setChecked(isSelected(getChildKey(groupPosition, childPosition)));
      holder.name.setText(childName(parent.getContext(), groupPosition, childPosition));
      return convertView;
    }

    public boolean isChildSelectable(int groupPosition, int i) {
      return true;
    }

    @SuppressLint("NewApi")
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      int res = isChecked ? R.drawable.background_switch_on : R.drawable.background_switch_off;
      ((Switch)buttonView).setTrackResource(res);
      int groupPosition = (int) buttonView.getTag();

      boolean hasSelected = hasSelectedChild(groupPosition);
      // Turning the group off removes all its members, then re-adds MACD so it stays selected even
      // if it belonged to this group. For example {MACD, A, B} with group [A, B] becomes "MACD".
      if (hasSelected && !isChecked) { // 全部不选择
        List<String> indicators = entries.get(groupPosition).getValue();
        selectedIndicators.removeAll(indicators);
        selectedIndicators.add("MACD");

        StringBuilder sb = new StringBuilder();
        for (String item : selectedIndicators) {
          sb.append(item).append(",");
        }
        sb.deleteCharAt(sb.length() - 1); // 去掉最后那个逗号

        settings.setIndicatorType(sb.toString());
      } else if (!hasSelected && isChecked) { // 全部选择
        List<String> indicators = new ArrayList<>(entries.get(groupPosition).getValue());
        indicators.removeAll(selectedIndicators);

        StringBuilder sb = new StringBuilder(settings.getIndicatorType());
        sb.append(",");
        for (String item : indicators) {
          sb.append(item).append(",");
        }
        sb.deleteCharAt(sb.length() - 1); // 去掉最后那个逗号

        settings.setIndicatorType(sb.toString());
      }
    }

    @Override
    public void onSettingChanged(AppSettings.ChangeType type) throws Exception {
      switch (type) {
        case klineIndicatorDisplayTypes:
          // The set is rebuilt from settings, so writes from either switch type reach all visible
          // rows on redraw.
          reloadSelected();
          notifyDataSetChanged();
          break;
      }
    }
  }

  private static class IndicatorGroupHolder{
    private View root;
    private TextView title;
    private ImageView arrows;
    private TextView ratio;
    private Switch switchView;

    public IndicatorGroupHolder(ViewGroup parent) {
      root = LayoutInflater.from(parent.getContext()).
          inflate(R.layout.item_indicatorclass_title, parent, false);
      // Storing the holder as the root's tag lets getGroupView recover it from a recycled
      // convertView.
      root.setTag(this);

      title = (TextView) root.findViewById(R.id.title);
      arrows = (ImageView) root.findViewById(R.id.iv_arrows);
      ratio = (TextView) root.findViewById(R.id.ratio);
      switchView = (Switch) root.findViewById(R.id.switchz);
      bindSwitch(switchView);
    }

    @SuppressLint("NewApi")
    private void bindSwitch(Switch s){
      // If the thumb or track setters throw, the switch falls back to text on/off labels instead.
      try{ // 检查是否支持新版Switch控件，改为兼容
        s.setThumbResource(R.drawable.ic_kline_switch);
        int res = s.isChecked() ? R.drawable.background_switch_on : R.drawable.background_switch_off;
        s.setTrackResource(res);
      }catch (Throwable e){
        s.setTextOn(s.getResources().getString(R.string.switch_on));
        s.setTextOff(s.getResources().getString(R.string.switch_off));
      }
    }
  }

  private static class IndicatorItemHolder{
    private View root;
    private TextView title;
    private Switch indicatorSwitch;
    private  TextView name;

    public IndicatorItemHolder(ViewGroup parent) {
      root = LayoutInflater.from(parent.getContext()).
          inflate(R.layout.item_marketchart_kline_indicator_type, parent, false);
      root.setTag(this);

      indicatorSwitch = (Switch) root.findViewById(R.id.indicator_switch);
      bindSwitch(indicatorSwitch);
      title = (TextView) root.findViewById(R.id.title);
      name = (TextView) root.findViewById(R.id.name);
    }

    @SuppressLint("NewApi")
    private void bindSwitch(final Switch sw){
      try{ // 检查是否支持新版Switch控件，改为兼容
        sw.setThumbResource(R.drawable.ic_kline_switch);
        int res = sw.isChecked() ? R.drawable.background_switch_on : R.drawable.background_switch_off;
        sw.setTrackResource(res);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int res = isChecked ? R.drawable.background_switch_on : R.drawable.background_switch_off;
            sw.setTrackResource(res);

            AppSettings settings = AppSettings.getInstance();
            String activeType = settings.getIndicatorType();

            String tag = buttonView.getTag().toString();
            // Matches the tag only as a whole comma-separated item. For example "A,MACD,B" matches
            // MACD but "XMACD" does not.
            boolean contains = activeType.matches("(.*,)?"+tag+"(,.*)?"); // 用逗号隔开的包含查找
            if(contains && !isChecked){ // 去掉
              // The remove branch rebuilds the string from all items except the tag and drops the
              // trailing comma. The add branch appends ",tag" to the current string.
              String[] items = activeType.split(",");
              StringBuilder sb = new StringBuilder();
              for (String item : items) {
                if (!item.equals(tag)) {
                  sb.append(item).append(",");
                }
              }
              sb.deleteCharAt(sb.length() - 1); // 去掉最后那个逗号
              settings.setIndicatorType(sb.toString());
            }else if(!contains && isChecked){ // 添加
              settings.setIndicatorType(activeType+","+tag);
            }
          }
        });
      }catch (Throwable e){
        sw.setTextOn(sw.getResources().getString(R.string.switch_on));
        sw.setTextOff(sw.getResources().getString(R.string.switch_off));
      }
    }
  }


  private class DismissOnPauseReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      // Dismissing here also triggers onDismiss, which unregisters this receiver.
      if (popup != null && popup.isShowing()) {
        popup.dismiss();
      }
    }
  }
}
