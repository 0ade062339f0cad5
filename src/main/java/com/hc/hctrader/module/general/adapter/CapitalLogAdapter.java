/*
 * Renders TradeRecord entries as list rows, each showing date and time, a signed amount, an in/out
 * label and a note. Row views are reused the usual ArrayAdapter way, with a holder kept in each
 * view's tag.
 */
package com.hc.hctrader.module.general.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.hc.hctrader.util.TradeTextFormat;
import com.lk.a.a.market.TradeRecord;
import com.lk.base.quote.util.TimeUtils;
import com.lk.jgjtrader.R;

import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

/**
 * 资金明细Adapter
 */
public class CapitalLogAdapter extends ArrayAdapter<TradeRecord> {

    private LayoutInflater inflater;
    private List<TradeRecord> items;
    private int layoutResId;

    /**
     * Keeps its own reference to the list handed to ArrayAdapter, so getView reads from the same
     * list the superclass counts.
     */
    public CapitalLogAdapter(Context context, int resId, List<TradeRecord> items) {
        super(context, resId, items);
        this.items = items;
        layoutResId = resId;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CapitalLogHolder holder;
        // A holder is built only for a freshly inflated row; recycled rows already carry one in
        // their tag, which is read back just below.
        if(null == convertView) {
            convertView = inflater.inflate(layoutResId, parent, false);
            holder = new CapitalLogHolder();
            holder.createTime = (TextView) convertView.findViewById(R.id.create_time);
            holder.capitalDelta = (TextView) convertView.findViewById(R.id.capital_delta);
            holder.capitalDirection = (TextView) convertView.findViewById(R.id.capital_direction);
            holder.comment = (TextView) convertView.findViewById(R.id.comment);
            convertView.setTag(holder);
        }

        holder = (CapitalLogHolder) convertView.getTag();
        TradeRecord tradeRecord = items.get(position);
        NumberFormat priceFormat = TradeTextFormat.getPriceFormat();
        // getTime() is passed through TimeUtils.toMillis before building the Date; date and time
        // are then stacked on two lines.
        Date date = new Date(TimeUtils.toMillis(tradeRecord.getTime()));
        String datePart = TradeTextFormat.dotDateFormat().format(date);
        String timePart = TradeTextFormat.timeFormat().format(date);
        holder.createTime.setText(datePart + "\n" + timePart);
        double price = tradeRecord.getPrice();

        holder.capitalDirection.setText(TradeTextFormat.colorizeInOutFlow(price));
        // The sign is chosen separately and the absolute value formatted, so -12.5 becomes "-"
        // plus the formatted 12.5 and zero shows "+". The finished string goes to
        // colorizeBySignText along with price.
        String text = price >= 0 ? "+" : "-";
        holder.capitalDelta.setText(TradeTextFormat.colorizeBySignText(price, (text + priceFormat.format(Math.abs(price)))));
        holder.comment.setText(tradeRecord.getNote());
        return convertView;
    }

    class CapitalLogHolder {
        public TextView createTime;
        public TextView capitalDelta;
        public TextView capitalDirection;
        public TextView comment;
    }
}
