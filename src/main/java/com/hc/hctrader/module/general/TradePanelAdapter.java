/*
 * Feeds a swipeable RecyclerView a mixed list of trade records. Each TradeOrder is drawn as a
 * position row tagged "(持)" and each OrderRequest as an order row tagged "(委)"; any other
 * TradeRecord2 subtype gets no content bound. The adapter keeps the caller's list itself, so clear
 * and addAll change that same list, and nothing redraws until the caller notifies the adapter.
 * Both row kinds share one layout and holder. bindItem picks texts, arrow, colours and background
 * from the record's fields, then installs click callbacks that hand the typed record to the
 * TradePanelListener given at construction.
 */
package com.hc.hctrader.module.general;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.hc.hctrader.util.TradeTextFormat;
import me.grantland.widget.AutofitTextView;
import com.hc.hctrader.module.custom.LeftSwipeRecyclerView;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.TradeOrder;
import com.lk.a.a.market.TradeRecord2;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.jgjtrader.R;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class TradePanelAdapter extends LeftSwipeRecyclerView.SwipeAdapter<RecyclerView.ViewHolder> {

    /**
     * Same list object the caller passed in; assignment does not copy it.
     */
    private List<TradeRecord2> items;
    private Context context;
    private TradePanelListener listener;

    public TradePanelAdapter(Context context, List<TradeRecord2> items, TradePanelListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * Neither this nor addAll notifies the adapter, so call notifyDataSetChanged afterwards or the
     * view keeps showing the old rows.
     */
    public void clear() {
        items.clear();
    }

    public void addAll(Collection<TradeRecord2> list) {
        items.addAll(list);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new TradePanelHolder(LayoutInflater
                .from(context).inflate(R.layout.item_trade_panel,
                        viewGroup, false));
    }

    /**
     * Type 1 marks TradeOrder rows and 2 everything else. onCreateViewHolder ignores the value and
     * inflates the same layout for both, so the types only keep holders from being recycled across
     * the two kinds.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof TradeOrder ? 1 : 2;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Each bind also writes the current adapter position into the record through setStatus, so
     * that field follows the row's latest position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        TradeRecord2 trade = items.get(position);
        NumberFormat priceFormat = TradeTextFormat.getPrecisionFormat(trade.getAccountId());
        NumberFormat safeNumberFormat = TradeTextFormat.getPriceFormat();
        trade.setStatus(position);
        bindItem((TradePanelHolder)viewHolder, priceFormat, safeNumberFormat, trade);
    }

    /**
     * Holders are reused, so each branch resets texts, colours, background and click listener on
     * every bind.
     */
    private void bindItem(TradePanelHolder item, final NumberFormat priceFormat,
                          NumberFormat safeNumberFormat, TradeRecord2 trade) {
        if (trade instanceof TradeOrder) {
            final TradeOrder tradeOrder = (TradeOrder)trade;
            String str;
            item.type.setText("(持)");
            item.instrumentCode.setText(tradeOrder.getAccountId().toUpperCase(Locale.US));
            // Instruments accepted by isGeneralExchangeCode show only the quantity. Others show
            // open count over quantity, e.g. open count 2 and quantity 5 give "2/5".
            if (InstrumentCache.isGeneralExchangeCode(tradeOrder.getAccountId())) {
                str = "";
            } else {
                str = tradeOrder.getOpenCount() + "/";
            }
            item.amount.setText(str + tradeOrder.getQuantity());
            // Direction 1 draws the bull arrow; any other value draws the bear arrow.
            if (tradeOrder.getDirection() == 1) {
                item.direction.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_arrow_direction_bull));
            } else {
                item.direction.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_arrow_direction_bear));
            }
            // Enabled positions get the selected background with white text; others get the
            // even-row background with black code and amount.
            if (tradeOrder.isEnabled()) {
                item.itemView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.background_position_selected_trade_panel));
                item.instrumentCode.setTextColor(context.getResources().getColor(R.color.theme_white));
                item.type.setTextColor(context.getResources().getColor(R.color.theme_white));
                item.amount.setTextColor(context.getResources().getColor(R.color.theme_white));
            } else {
                item.itemView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.background_position_even_trade_panel));
                item.instrumentCode.setTextColor(context.getResources().getColor(R.color.black));
                item.type.setTextColor(context.getResources().getColor(R.color.background_item_selected_trade_panel));
                item.amount.setTextColor(context.getResources().getColor(R.color.black));
            }

            item.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPositionClick(v, tradeOrder);
                }
            });

            // Returns false, so the long press is not reported as consumed.
            item.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onPositionLongClick(v, tradeOrder);
                    return false;
                }
            });

        } else if (trade instanceof OrderRequest) {
            final OrderRequest orderRequest =(OrderRequest)trade;
            item.type.setText("(委)");
            item.instrumentCode.setText(orderRequest.getAccountId().toUpperCase(Locale.US));
            // Shows getTimeInForce() minus getHedgeFlag2() over getTimeInForce(), e.g. 10 and 3
            // give "7/10".
            item.amount.setText((orderRequest.getTimeInForce() - orderRequest.getHedgeFlag2()) + "/" + orderRequest.getTimeInForce());
            if (orderRequest.getDirection() == 1) {
                item.direction.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_arrow_direction_bull));
            } else {
                item.direction.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_arrow_direction_bear));
            }
            // Done orders use the purple rounded background with white text; the rest use the
            // even-order background with black code and amount.
            if (orderRequest.isDone()) {
                item.itemView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_round_rect_purple_normal));
                item.type.setTextColor(context.getResources().getColor(R.color.theme_white));
                item.instrumentCode.setTextColor(context.getResources().getColor(R.color.theme_white));
                item.amount.setTextColor(context.getResources().getColor(R.color.theme_white));
            } else {
                item.itemView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.background_order_even_trade_panel));
                item.instrumentCode.setTextColor(context.getResources().getColor(R.color.black));
                item.type.setTextColor(context.getResources().getColor(R.color.button_purple_normal));
                item.amount.setTextColor(context.getResources().getColor(R.color.black));
            }

            item.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onOrderClick(v, orderRequest);
                }
            });
        }
    }


    /**
     * Looks up the four child views of item_trade_panel once, so binding reuses them.
     */
    class TradePanelHolder extends RecyclerView.ViewHolder {

        AutofitTextView instrumentCode;
        TextView type;
        TextView amount;
        ImageView direction;

        public TradePanelHolder(View view) {
            super(view);
            instrumentCode = (AutofitTextView) view.findViewById(R.id.instrument_code);
            type = (TextView) view.findViewById(R.id.tv_type);
            amount = (TextView) view.findViewById(R.id.instrument_amount);
            direction = (ImageView) view.findViewById(R.id.instrument_direction);
        }

    }
    
    /**
     * Each callback receives the tapped row view and the typed record: orders through
     * onOrderClick, positions through onPositionClick and onPositionLongClick.
     */
    public interface TradePanelListener {
        void onOrderClick(View view, OrderRequest item);
        void onPositionClick(View view, TradeOrder item);
        void onPositionLongClick(View view, TradeOrder item);
    }



}
