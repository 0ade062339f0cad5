/*
 * Lays out a trading list in a RecyclerView with three row kinds: positions (TradeOrder records),
 * working orders (OrderRequest with getOffsetFlag2() of 0) and pre-orders (any other
 * OrderRequest). getItemViewType maps each record to type 1, 2 or 3, onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder repeats the same test and casts the holder before
 * calling one of five bind methods. The entertainment flag swaps in simpler layouts and bind
 * methods for positions and orders. The showActions flag decides whether action buttons get shown
 * or hidden. Every tap and long press is forwarded to the OnItemActionListener together with the
 * record it belongs to.
 */
package com.hc.hctrader.module.general;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hc.hctrader.module.trade.TradeStrategyUtils;
import com.hc.hctrader.util.StrategyHelper;
import com.hc.hctrader.util.TradeTextFormat;
import com.hc.hctrader.model.TradeStrategy;
import com.hc.hctrader.module.custom.LeftSwipeRecyclerView;
import com.lk.a.a.market.Instrument;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.TradeOrder;
import com.lk.a.a.market.TradeRecord2;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.base.quote.util.TimeUtils;
import com.lk.jgjtrader.R;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 持仓、挂单和预埋单的适配器
 */
public class PositionOrderAdapter extends LeftSwipeRecyclerView.SwipeAdapter<RecyclerView.ViewHolder> {

    /**
     * Used to inflate every row layout and to fetch the colours, drawables and strings set during
     * binding.
     */
    private Context context;
    /**
     * The caller's own list instance, kept by reference; the adapter reads it by index on every
     * create and bind.
     */
    private List<TradeRecord2> items;
    /**
     * The row tap, long-press, stop-view and swipe-button handlers call this without a null check,
     * so pass EmptyItemActionListener instead of null when no callbacks are wanted.
     */
    private OnItemActionListener listener;
    /**
     * Picks the entertainment layouts for view types 1 and 2; onBindViewHolder casts the holder by
     * the current value, so it must not differ from the value used when that holder was created.
     */
    private boolean entertainment; //是否是娱乐模式
    /**
     * When false, the bind methods leave the action buttons' visibility as inflated and only set
     * their listeners or text where the code does so unconditionally.
     */
    private boolean showActions;
    private boolean selectable;

    /**
     * Stores the arguments as given; the list is not copied, so later changes to it by the caller
     * show up here.
     */
    public PositionOrderAdapter(Context context,
                                List<TradeRecord2> items,
                                OnItemActionListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * Empties the shared list without notifying RecyclerView; the caller must call a notify method
     * before the next layout pass, or positions will point past the end.
     */
    public void clearItems() {
        items.clear();
    }

    /**
     * Appends in the collection's iteration order and, like clearItems, leaves notifying
     * RecyclerView to the caller.
     */
    public void addItems(Collection<TradeRecord2> records) {
        this.items.addAll(records);
    }

    /**
     * Builds the holder for a view type from getItemViewType; types 1 and 2 depend on the
     * entertainment flag at creation time, type 3 always uses the normal pre-order layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case 1:
                if (entertainment) {
                    viewHolder = new PositionEntertainmentViewHolder(
                            LayoutInflater.from(context).inflate(R.layout.item_position_entertainment, parent, false));
                } else {
                    viewHolder = new PositionViewHolder(
                            LayoutInflater.from(context).inflate(R.layout.item_position_new, parent, false));
                }
                break;
            case 2:
                if (entertainment) {
                    viewHolder = new OrderEntertainmentViewHolder(
                            LayoutInflater.from(context).inflate(R.layout.item_order_entertainment, parent, false));
                } else {
                    viewHolder = new OrderViewHolder(
                            LayoutInflater.from(context).inflate(R.layout.item_order_new, parent, false));
                }

                break;
            case 3:
                viewHolder = new PreOrderViewHolder(
                        LayoutInflater.from(context).inflate(R.layout.item_pre_order_new, parent, false));
                break;
            // getItemViewType only returns 1, 2 or 3, so this null branch is not reached by the
            // shown code.
            default:
                break;
        }
        return viewHolder;
    }

    /**
     * Any record that is not a TradeOrder is cast to OrderRequest, so the list may hold only these
     * two kinds; for an order, getOffsetFlag2() of 0 gives type 2 and every other value gives type
     * 3.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof TradeOrder
                ? 1
                : (((OrderRequest) items.get(position)).getOffsetFlag2() == 0)
                ? 2
                : 3;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final TradeRecord2 record = items.get(position);
        // Instrument-specific format for prices, looked up from the record's getAccountId() code;
        // priceFormat below is the general format used for money amounts.
        NumberFormat precisionFormat = TradeTextFormat.getPrecisionFormat(record.getAccountId());
        NumberFormat priceFormat = TradeTextFormat.getPriceFormat();
        // Writes the adapter position into the record before any binding, so the record carries
        // the row index it was last drawn at.
        record.setStatus(position);
        // Same split as getItemViewType, so each cast below matches the holder class created for
        // this type as long as the entertainment flag has not changed.
        if (record instanceof TradeOrder) {
            TradeOrder position2 = (TradeOrder) record;
            if (entertainment) {
                bindPositionEntertainment(
                        (PositionEntertainmentViewHolder) holder, precisionFormat, priceFormat, position2);
            } else {
                bindPosition((PositionViewHolder) holder, precisionFormat, priceFormat, position2);
            }
        } else {
            OrderRequest order = (OrderRequest) record;
            if (order.getOffsetFlag2() == 0) {
                if (entertainment) {
                    bindOrderEntertainment((OrderEntertainmentViewHolder) holder, precisionFormat, priceFormat, order);
                } else {
                    bindOrder((OrderViewHolder) holder, precisionFormat, priceFormat, order);
                }
            } else {
                // Pre-orders have no entertainment variant, so this branch ignores the
                // entertainment flag.
                bindPreOrder((PreOrderViewHolder) holder, precisionFormat, priceFormat, order);
            }
        }
    }

    /**
     * Fills a pre-order row: trigger text, instrument, direction, open/close label, volume, price
     * type, a fixed untriggered state, the selected background and the strategy views built from
     * the order.
     */
    private void bindPreOrder(PreOrderViewHolder holder, NumberFormat precisionFormat, final NumberFormat priceFormat,
                              final OrderRequest order) {
        // Only reached with getOffsetFlag2() not 0; a value of 1 treats getFilledQty() as a time
        // passed to TimeUtils.toTimeString, any other value treats getAveragePrice() as a trigger
        // price.
        if (order.getOffsetFlag2() == 1) // 时间触发单
        {
            holder.triggerCondition.setText("触发: " + TimeUtils.toTimeString(order.getFilledQty()));
        } else // 价格触发单
        {
            holder.triggerCondition.setText("触发: " + precisionFormat.format(order.getAveragePrice()));
        }
        holder.triggerCondition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPreOrderTriggerClick(order);
                }
            }
        });
        // The getAccountId() value serves as the instrument code throughout, shown upper-cased
        // with Locale.US so the result does not depend on the device locale.
        holder.instrument.setText(order.getAccountId().toUpperCase(Locale.US));
        // For codes InstrumentCache reports as general exchange codes only buy/sell is shown;
        // other instruments get a suffix from todayOrYesterday(getOffsetFlag()).
        if (InstrumentCache.isGeneralExchangeCode(order.getAccountId())) {
            // 判断是否是证券
            holder.direction.setText(TradeTextFormat.colorizeBuyOrSell(order.getDirection(), ""));
        } else {
            holder.direction.setText(
                    TradeTextFormat.colorizeBuyOrSell(
                            order.getDirection(), " / " + TradeTextFormat.todayOrYesterday(order.getOffsetFlag())));
        }
        // Repeats the same code check so the open/close label is hidden for those instruments and
        // made visible again for others, which matters when a recycled row switches kind.
        if (InstrumentCache.isGeneralExchangeCode(order.getAccountId())) {
            //证券不要开平仓
            holder.enterExit.setVisibility(View.GONE);
        } else {
            holder.enterExit.setVisibility(View.VISIBLE);
            // getSide() of 1 reads as open, every other value as close.
            if (order.getSide() == 1) {
                holder.enterExit.setText("开仓");
            } else {
                holder.enterExit.setText("平仓");
            }
        }
        // The volume column shows getTimeInForce() as plain digits.
        holder.volume.setText(String.valueOf(order.getTimeInForce()));

        // 判断是市价还是限价
        switch (order.getSeqNo()) {
            case 6:
                holder.priceType.setText("市价");
                break;
            case 0:
                holder.priceType.setText(precisionFormat.format(order.getQuantity()));
                break;
            // Price types other than 6 and 0 leave priceType untouched, so a recycled row keeps
            // the text it showed before.
            default:
                break;
        }
        // Every pre-order row shows the untriggered state in the theme green.
        holder.state.setText("未触发");
        holder.state.setTextColor(context.getResources().getColor(R.color.theme_green));
        // isDone() marks the selected row: it gets the selected background and, when showActions
        // is set, its delete button; other rows get the even background and lose the button.
        if (order.isDone()) {
            holder.itemView.setBackgroundDrawable(
                    context.getResources().getDrawable(R.drawable.background_position_selected_trade));
            if (showActions) {
                holder.deleteButton.setVisibility(View.VISIBLE);
            }
        } else {
            holder.itemView.setBackgroundDrawable(
                    context.getResources().getDrawable(R.drawable.background_position_even_trade));
            if (showActions) {
                holder.deleteButton.setVisibility(View.GONE);
            }
        }
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPreOrderDeleteClick(order);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPreOrderClick(order);
            }
        });
        // StrategyHelper derives a TradeStrategy from the order, and TradeStrategyUtils fills the
        // threshold, profit, loss and divider views from it with the instrument's precision.
        TradeStrategy strategy = StrategyHelper.buildStrategy(order);
        TradeStrategyUtils.bindStrategyViews(
                holder.threshold, holder.thresholdDivider, holder.strategyProfit, holder.profitLossDivider,
                holder.strategyLoss, strategy, precisionFormat);
    }

    /**
     * Compact position row: the instrument's display name, direction, volume, cost, last price and
     * profit counted in price ticks.
     */
    private void bindPositionEntertainment(
            PositionEntertainmentViewHolder holder,
            NumberFormat precisionFormat, NumberFormat priceFormat,
            final TradeOrder position) {
        // getInstrumentByCode is dereferenced directly, so the instrument must already be in
        // InstrumentCache for this row to bind.
        holder.instrument.setText(InstrumentCache.getInstrumentByCode(position.getAccountId()).getScName());
        holder.direction.setText(TradeTextFormat.colorizeBuyUp(position.getDirection(), ""));

        String text;
        // Non-general codes show getQuantity() and getOpenCount() joined by a slash, e.g. 5 and 3
        // give "5/3"; general exchange codes show only the quantity.
        if (!InstrumentCache.isGeneralExchangeCode(position.getAccountId())) {
            text = position.getQuantity() + "/" + position.getOpenCount();
        } else {
            text = String.valueOf(position.getQuantity());
        }
        holder.volume.setText(text);
        holder.cost.setText(" @ " + precisionFormat.format(position.getPrice()));
        // getMargin() is shown as the last price and getPrice() as the cost; with direction 1 a
        // rise above cost is the gain, so margin minus price gives the colour sign.
        if (position.getDirection() == 1) {
            holder.lastPrice.setText(
                    TradeTextFormat.colorizeBySignText(position.getMargin() - position.getPrice(),
                            precisionFormat.format(position.getMargin())));
            // Profit is the price gap divided by the price tick, truncated by the int cast: cost
            // 100, last 102, tick 0.5 gives 4, and a gap of 1.3 with tick 0.5 gives 2.6, shown as
            // 2.
            holder.profit.setText(TradeTextFormat.colorizeIntBySign(position.getMargin() - position.getPrice(),
                    (int) ((position.getMargin() - position.getPrice())
                            / InstrumentCache.getInstrumentByCode(position.getAccountId()).getPriceTick())));
        } else {
            // For the other direction the sign flips, since a fall below cost is the gain.
            holder.lastPrice.setText(
                    TradeTextFormat.colorizeBySignText(position.getPrice() - position.getMargin(),
                            precisionFormat.format(position.getMargin())));
            // Cost 100, last 102 and tick 0.5 here give -4, coloured as a loss.
            holder.profit.setText(TradeTextFormat.colorizeIntBySign(position.getPrice() - position.getMargin(),
                    (int) ((position.getPrice() - position.getMargin())
                            / InstrumentCache.getInstrumentByCode(position.getAccountId()).getPriceTick())));
        }
        // isEnabled() marks the selected position and only changes the background in this layout.
        if (position.isEnabled()) {
            holder.layoutPosition
                    .setBackgroundDrawable(context.getResources().getDrawable(R.drawable.background_position_selected_trade));
        } else {
            holder.layoutPosition
                    .setBackgroundDrawable(context.getResources().getDrawable(R.drawable.background_position_even_trade));
        }
        holder.layoutPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPositionEntertainmentClick(v, position);
            }
        });
    }

    /**
     * Full position row: instrument, direction, commission, volume, cost, last price, profit, stop
     * fields chosen by getMaxLevel(), currency flag and the expand/action buttons with their
     * listeners.
     */
    private void bindPosition(PositionViewHolder holder, NumberFormat precisionFormat,
                              NumberFormat priceFormat, final TradeOrder position) {
        holder.instrument.setText(position.getAccountId().toUpperCase(Locale.US));
        if (InstrumentCache.isGeneralExchangeCode(position.getAccountId())) {
            // 判断是否是证券
            holder.direction.setText(TradeTextFormat.colorizeBuyOrSell(position.getDirection(), ""));
        } else {
            holder.direction.setText(
                    TradeTextFormat.colorizeBuyOrSell(
                            position.getDirection(), " / " + TradeTextFormat.todayOrYesterday(position.getOffsetFlag())));
        }
        // The commission column shows getSlippage() with the general price format, not the
        // instrument precision.
        holder.commission.setText(priceFormat.format(position.getSlippage()));

        String text;
        if (!InstrumentCache.isGeneralExchangeCode(position.getAccountId())) {
            text = position.getQuantity() + "/" + position.getOpenCount();
        } else {
            text = String.valueOf(position.getQuantity());
        }
        holder.volume.setText(text);
        holder.cost.setText(" @ " + precisionFormat.format(position.getPrice()));
        // Same sign rule as the compact row; only the colour of the last price depends on
        // direction, while the profit column below uses getProfit() directly.
        if (position.getDirection() == 1) {
            holder.lastPrice.setText(
                    TradeTextFormat.colorizeBySignText(position.getMargin() - position.getPrice(),
                            precisionFormat.format(position.getMargin())));
        } else {
            holder.lastPrice.setText(
                    TradeTextFormat.colorizeBySignText(position.getPrice() - position.getMargin(),
                            precisionFormat.format(position.getMargin())));
        }
        holder.profit.setText(TradeTextFormat.colorizeBySignText(position.getProfit(),
                priceFormat.format(position.getProfit())));
        // getMaxLevel() decides what the profit-limit and loss-limit views show; values outside 0
        // to 5 leave both views as they were.
        switch (position.getMaxLevel()) {
            case 0:
                holder.profitLimit.setText("--");
                holder.lossLimit.setText("--");
                break;
            // For levels 1 to 3, getStopPrice() is the profit limit and getFee() the loss limit,
            // each shown as "--" when zero.
            case 1:
            case 2:
            case 3:
                holder.profitLimit.setText(position.getStopPrice() == 0 ? "--" : precisionFormat.format(position.getStopPrice()));
                holder.lossLimit.setText(position.getFee() == 0 ? "--" : precisionFormat.format(position.getFee()));
                break;
            case 4:
                // With getWeight() of 0, level 4 prefixes a non-zero stop price with "启：";
                // otherwise a zero stop price shows the string resource instead of "--".
                if (position.getWeight() == 0)
                {
                    holder.profitLimit.setText(position.getStopPrice() == 0 ? "--" : "启：" + precisionFormat.format(position.getStopPrice()));
                    holder.profitLimit.setText(position.getStopPrice() == 0 ? "--" : "启：" + precisionFormat.format(position.getStopPrice()));
                } else
                {
                    if (position.getStopPrice() == 0) {
                        holder.profitLimit.setText(context.getResources().getString(R.string.retieve_profit_limit_price));
                    } else {
                        holder.profitLimit.setText(precisionFormat.format(position.getStopPrice()));
                    }
                }
                holder.lossLimit.setText(position.getFee() == 0 ? "--" : precisionFormat.format(position.getFee()));
                break;
            // Level 5 never shows a profit limit; the loss limit is "--" without a note, the
            // resource text when weight or fee is zero, and the formatted fee otherwise.
            case 5:
                holder.profitLimit.setText("--");
                if (position.getNote() == null) {
                    holder.lossLimit.setText("--");
                } else {
                    if (position.getWeight() == 0)
                    {
                        holder.lossLimit.setText(context.getResources().getString(R.string.retieve_peak_price));
                    } else
                    {
                        if (position.getFee() == 0) {
                            holder.lossLimit.setText(context.getResources().getString(R.string.retieve_peak_price));
                        } else {
                            holder.lossLimit.setText(precisionFormat.format(position.getFee()));
                        }
                    }
                }
                break;
            default:
                break;
        }

        // The flag lookup tolerates an instrument missing from the cache; currencies outside the
        // five listed leave the previous image in place.
        Instrument instrument = InstrumentCache.getInstrumentByCode(position.getAccountId());
        if (instrument != null) {
            switch (instrument.getCurrency()) {
                case "USD":
                    holder.currencyImage.setImageResource(R.drawable.ic_flag_us);
                    break;
                case "HKD":
                    holder.currencyImage.setImageResource(R.drawable.ic_flag_hk);
                    break;
                case "JPY":
                    holder.currencyImage.setImageResource(R.drawable.ic_flag_japan);
                    break;
                case "CNY":
                    holder.currencyImage.setImageResource(R.drawable.ic_flag_china);
                    break;
                case "EUR":
                    holder.currencyImage.setImageResource(R.drawable.ic_flag_europe);
                    break;
                default:
                    break;
            }
        }
        // A selected row gets the selected background and, with showActions, a close-volume button
        // showing getIndex(), or getQuantity() when the index is 0: quantity 10 and index 3 show
        // "3", index 0 shows "10".
        if (position.isEnabled()) {
            holder.positionLayout.setBackgroundDrawable(
                    context.getResources().getDrawable(R.drawable.background_position_selected_trade));
            if (showActions) {
                holder.closeVolumeButton.setText(position.getIndex() == 0
                        ? String.valueOf(position.getQuantity())
                        : String.valueOf(position.getIndex()));
            }
        } else {
            holder.positionLayout
                    .setBackgroundDrawable(context.getResources().getDrawable(R.drawable.background_position_even_trade));
            // Unselected rows hide the extra info container; it is only made visible again from
            // the row click handler below.
            if (showActions) {
                holder.extraInfoContainer.setVisibility(View.GONE);
            }
        }
        // The listener runs first, and isEnabled() is read after it, so the expand and button
        // styling reflect any state the listener changes.
        holder.positionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPositionEntertainmentClick(v, position);
                if (position.isEnabled()) {
                    if (showActions) {
                        holder.extraInfoContainer.setVisibility(View.VISIBLE);
                    }
                    // General exchange codes turn the close button into a sell button for
                    // direction 1 and a buy button otherwise; other instruments keep the exit
                    // label and only change the background by direction.
                    if (InstrumentCache.isGeneralExchangeCode(position.getAccountId())) {
                        if (position.getDirection() == 1) {
                            holder.closePositionButton
                                    .setBackgroundResource(R.drawable.selector_button_blue_loss_limit_increase);
                            holder.closePositionButton.setText(R.string.sell);
                        } else {
                            holder.closePositionButton
                                    .setBackgroundResource(R.drawable.selector_button_red_profit_limit_increase);
                            holder.closePositionButton.setText(R.string.buy);
                        }
                    } else {
                        holder.closePositionButton.setText(R.string.instrument_params_position_exit);
                        holder.closePositionButton.setBackgroundResource(position.getDirection() == 1
                                ? R.drawable.selector_button_blue_loss_limit_increase
                                : R.drawable.selector_button_red_profit_limit_increase);
                    }
                }
            }
        });
        // Reverse, close and clear all send the same callback with the tapped view, so the
        // listener must tell them apart by the view.
        holder.reverseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter's closeOpenItem is called before the listener so the swipe state is
                // settled before the action is handled.
                closeOpenItem();
                listener.onPositionActionClick(v, position);
            }
        });
        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOpenItem();
                listener.onPositionActionClick(v, position);
            }
        });
        holder.clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOpenItem();
                listener.onPositionActionClick(v, position);
            }
        });

        //长按事件处理
        holder.positionLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onPositionLongClick(v, position);
                // Returning false leaves the long press unconsumed, so the click listener can
                // still run when the finger lifts.
                return false;
            }
        });
        // One handler serves both limit views; the view passed along lets the listener know which
        // one was tapped.
        View.OnClickListener listener2 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPositionStopClick(position, view);
            }
        };
        holder.lossLimit.setOnClickListener(listener2);
        holder.profitLimit.setOnClickListener(listener2);
        holder.closeVolumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPositionCloseVolumeClick(position);
                }
            }
        });
        holder.closePositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPositionExitClick(position);
                }
            }
        });
    }

    /**
     * Compact order row: display name, direction, volume, traded volume, status and the selected
     * background; its instrument must be in InstrumentCache, as getInstrumentByCode is
     * dereferenced directly.
     */
    private void bindOrderEntertainment(
            OrderEntertainmentViewHolder holder,
            NumberFormat precisionFormat, NumberFormat priceFormat,
            final OrderRequest order) {
        holder.instrument.setText(InstrumentCache.getInstrumentByCode(order.getAccountId()).getScName());
        holder.direction.setText(TradeTextFormat.colorizeBuyUp(order.getDirection(), ""));
        holder.volume.setText(String.valueOf(order.getTimeInForce()));
        // getHedgeFlag2() fills the traded-volume column, next to getTimeInForce() as the order
        // volume.
        holder.tradeVolume.setText(String.valueOf(order.getHedgeFlag2()));
        holder.status.setText(TradeTextFormat.orderStatusText(order.getOrderStatus()));
        if (order.isDone()) {
            holder.itemView.setBackgroundDrawable(
                    context.getResources().getDrawable(R.drawable.background_position_selected_trade));
        } else {
            holder.itemView.setBackgroundDrawable(
                    context.getResources().getDrawable(R.drawable.background_position_even_trade));
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onOrderClick(view, order);
            }
        });
    }

    /**
     * Full order row: instrument, coloured direction, submit time, status, volumes, offer price
     * from getQuantity() and the revoke button.
     */
    private void bindOrder(OrderViewHolder holder, NumberFormat precisionFormat,
                           NumberFormat priceFormat, final OrderRequest order) {
        holder.instrument.setText(order.getAccountId().toUpperCase(Locale.US));
        CharSequence directionText = "";
        // General exchange codes colour by direction alone; others append the open/close text from
        // operationText(getSide()).
        if (InstrumentCache.isGeneralExchangeCode(order.getAccountId())) {
            directionText = TradeTextFormat.colorizeBuyOrSell(order.getDirection(), "");
        } else {
            // 开仓按方向显示颜色,平仓按相反的方向显示颜色
            if (order.getSide() == 1) {
                directionText = TradeTextFormat.colorizeBuyOrSell(order.getDirection(),
                        " / " + TradeTextFormat.operationText(order.getSide()));
            } else {
                // Close orders flip the direction bit before colouring, so direction 1 is coloured
                // as 0 and 0 as 1, making a close show the colour of the opposite side.
                directionText = TradeTextFormat.colorizeBuyOrSell(order.getDirection() ^ 1,
                        " / " + TradeTextFormat.operationText(order.getSide()));
            }
        }
        holder.direction.setText(directionText);
        // getCreateTime() goes through TimeUtils.toMillis into a Date and is printed with the
        // dotted date-time format.
        holder.submitTime.setText(
                TradeTextFormat.dotDateTimeFormat().format(new Date(TimeUtils.toMillis(order.getCreateTime()))));
        holder.status.setText(TradeTextFormat.orderStatusText(order.getOrderStatus()));
        holder.tradeVolume.setText(String.valueOf(order.getHedgeFlag2()));
        holder.volume.setText(String.valueOf(order.getTimeInForce()));
        //价格显示加上精度
        holder.offerPrice.setText(TradeTextFormat.getPrecisionFormat(order.getAccountId()).format(order.getQuantity()));
        // Same selection rule as pre-orders: isDone() sets the selected background and, with
        // showActions, shows the revoke button.
        if (order.isDone()) {
            holder.itemView.setBackgroundDrawable(
                    context.getResources().getDrawable(R.drawable.background_position_selected_trade));
            if (showActions) {
                holder.revokeButton.setVisibility(View.VISIBLE);
            }
        } else {
            holder.itemView.setBackgroundDrawable(
                    context.getResources().getDrawable(R.drawable.background_position_even_trade));
            if (showActions) {
                holder.revokeButton.setVisibility(View.GONE);
            }
        }
        holder.revokeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOrderRevokeClick(order);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onOrderClick(view, order);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onOrderLongClick(v, order);
                return false;
            }
        });
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Read during binding only, so rows already on screen keep their old button state until they
     * are bound again.
     */
    public void setShowActions(boolean showActions) {
        this.showActions = showActions;
    }

    /**
     * Holders are chosen at creation but cast at bind time by this value, so change it only before
     * rows exist or together with a rebuild that creates new holders.
     */
    public void setEntertainmentMode(boolean entertainmentMode) {
        this.entertainment = entertainmentMode;
    }

    /**
     * Callbacks for every row interaction; each receives the record bound to the row, and the
     * view-taking ones also get the tapped view.
     */
    public interface OnItemActionListener {
        void onPositionActionClick(View v, TradeOrder position);

        void onPositionEntertainmentClick(View v, TradeOrder position);

        void onOrderClick(View v, OrderRequest order);

        void onPositionStopClick(TradeOrder position, View v);

        void onPositionLongClick(View view, TradeOrder position);

        void onOrderLongClick(View view, OrderRequest order);

        void onPreOrderClick(OrderRequest order);

        void onPositionCloseVolumeClick(TradeOrder position);

        void onPositionExitClick(TradeOrder position);

        void onOrderRevokeClick(OrderRequest order);

        void onPreOrderDeleteClick(OrderRequest order);

        void onPreOrderTriggerClick(OrderRequest order);
    }

    /**
     * Does nothing on every callback, so a caller can subclass it and override only the events it
     * needs, or pass it where no callbacks are wanted.
     */
    public static class EmptyItemActionListener implements OnItemActionListener {

        @Override
        public void onPositionActionClick(View v, TradeOrder position) {

        }

        @Override
        public void onPositionEntertainmentClick(View v, TradeOrder position) {

        }

        @Override
        public void onOrderClick(View v, OrderRequest order) {

        }

        @Override
        public void onPositionStopClick(TradeOrder position, View v) {

        }

        @Override
        public void onPositionLongClick(View view, TradeOrder position) {

        }

        @Override
        public void onOrderLongClick(View view, OrderRequest order) {

        }

        @Override
        public void onPreOrderClick(OrderRequest order) {

        }

        @Override
        public void onPositionCloseVolumeClick(TradeOrder position) {

        }

        @Override
        public void onPositionExitClick(TradeOrder position) {

        }

        @Override
        public void onOrderRevokeClick(OrderRequest order) {

        }

        @Override
        public void onPreOrderDeleteClick(OrderRequest order) {

        }

        @Override
        public void onPreOrderTriggerClick(OrderRequest order) {

        }
    }

    // 时间触发：触发时间
    class PreOrderViewHolder extends RecyclerView.ViewHolder {
        Button deleteButton;
        TextView triggerCondition;
        TextView instrument;
        TextView direction;
        TextView enterExit;
        TextView volume;
        TextView priceType;
        TextView state;
        TextView threshold;        //预埋单阈值（涨跌）
        TextView thresholdDivider; //预埋单分隔符
        TextView strategyProfit;   //策略止赢（涨跌）
        TextView profitLossDivider; //预埋单分隔符
        TextView strategyLoss;     //策略止损

        /**
         * Looks up each child by id in the inflated pre-order layout; the casts assume the
         * layout's views are of these types.
         */
        public PreOrderViewHolder(View itemView) {
            super(itemView);
            deleteButton = (Button) itemView.findViewById(R.id.btn_pre_order_delete);
            triggerCondition = (TextView) itemView.findViewById(R.id.tv_trigger_condition);
            instrument = (TextView) itemView.findViewById(R.id.tv_instrument);
            direction = (TextView) itemView.findViewById(R.id.tv_direction);
            enterExit = (TextView) itemView.findViewById(R.id.tv_enter_exit);
            volume = (TextView) itemView.findViewById(R.id.tv_volume);
            priceType = (TextView) itemView.findViewById(R.id.tv_price_type_value);
            state = (TextView) itemView.findViewById(R.id.tv_state);
            threshold = (TextView) itemView.findViewById(R.id.tv_threshold);
            thresholdDivider = (TextView) itemView.findViewById(R.id.tv_threshold_divider);
            strategyProfit = (TextView) itemView.findViewById(R.id.tv_strategy_profit);
            profitLossDivider = (TextView) itemView.findViewById(R.id.tv_profit_loss_divider);
            strategyLoss = (TextView) itemView.findViewById(R.id.tv_strategy_loss);
        }
    }

    /**
     * Holds the views of the full order row, looked up once when the holder is created and rebound
     * on every reuse.
     */
    class OrderViewHolder extends RecyclerView.ViewHolder {
        Button revokeButton;
        TextView instrument;
        TextView direction;
        TextView submitTime;
        TextView volume;
        TextView tradeVolume;
        TextView status;
        TextView offerPrice;

        OrderViewHolder(View itemView) {
            super(itemView);
            revokeButton = (Button) itemView.findViewById(R.id.btn_order_revoke);
            instrument = (TextView) itemView.findViewById(R.id.tv_instrument);
            direction = (TextView) itemView.findViewById(R.id.tv_direction);
            submitTime = (TextView) itemView.findViewById(R.id.tv_submit_time);
            volume = (TextView) itemView.findViewById(R.id.tv_volume);
            tradeVolume = (TextView) itemView.findViewById(R.id.tv_trade_volume);
            status = (TextView) itemView.findViewById(R.id.tv_status);
            offerPrice = (TextView) itemView.findViewById(R.id.tv_offer_price);
        }
    }

    /**
     * Holds the five text views of the compact order row; it has no action buttons.
     */
    class OrderEntertainmentViewHolder extends RecyclerView.ViewHolder {
        TextView instrument;
        TextView direction;
        TextView volume;
        TextView tradeVolume;
        TextView status;

        OrderEntertainmentViewHolder(View itemView) {
            super(itemView);
            instrument = (TextView) itemView.findViewById(R.id.tv_instrument);
            direction = (TextView) itemView.findViewById(R.id.tv_direction);
            volume = (TextView) itemView.findViewById(R.id.tv_volume);
            tradeVolume = (TextView) itemView.findViewById(R.id.tv_trade_volume);
            status = (TextView) itemView.findViewById(R.id.tv_status);
        }
    }

    /**
     * Public and static so code outside the adapter can reach a bound row's positionLayout and
     * closeButton.
     */
    public static class PositionViewHolder extends RecyclerView.ViewHolder {
        /**
         * Hidden for unselected rows during binding and shown by the row click handler when
         * showActions is set.
         */
        LinearLayout extraInfoContainer;
        Button closeVolumeButton;// 平量
        Button closePositionButton;// 平仓
        public Button closeButton;
        Button reverseButton;
        Button clearButton;
        public LinearLayout positionLayout;
        TextView instrument;
        TextView direction;
        TextView commission;
        TextView volume;
        TextView cost;
        TextView lastPrice;
        TextView profit;
        TextView profitLimit;
        TextView lossLimit;
        ImageView currencyImage;

        public PositionViewHolder(View itemView) {
            super(itemView);
            extraInfoContainer = (LinearLayout) itemView.findViewById(R.id.layout_extra_info_container);
            closeVolumeButton = (Button) itemView.findViewById(R.id.btn_close_volume);
            closePositionButton = (Button) itemView.findViewById(R.id.btn_close_position);
            closeButton = (Button) itemView.findViewById(R.id.btn_close);
            reverseButton = (Button) itemView.findViewById(R.id.btn_reverse);
            clearButton = (Button) itemView.findViewById(R.id.btn_clear);
            positionLayout = (LinearLayout) itemView.findViewById(R.id.layout_position);
            instrument = (TextView) itemView.findViewById(R.id.tv_instrument);
            direction = (TextView) itemView.findViewById(R.id.tv_direction);
            commission = (TextView) itemView.findViewById(R.id.tv_commission);
            volume = (TextView) itemView.findViewById(R.id.tv_volume);
            cost = (TextView) itemView.findViewById(R.id.tv_cost);
            lastPrice = (TextView) itemView.findViewById(R.id.tv_last_price);
            profit = (TextView) itemView.findViewById(R.id.tv_profit);
            profitLimit = (TextView) itemView.findViewById(R.id.tv_profit_limit);
            lossLimit = (TextView) itemView.findViewById(R.id.tv_loss_limit);
            currencyImage = (ImageView) itemView.findViewById(R.id.img_currency);
        }
    }

    /**
     * Holds the compact position row; only layoutPosition takes a click listener.
     */
    class PositionEntertainmentViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layoutPosition;
        TextView instrument;
        TextView direction;
        TextView volume;
        TextView cost;
        TextView lastPrice;
        TextView profit;

        PositionEntertainmentViewHolder(View itemView) {
            super(itemView);
            layoutPosition = (LinearLayout) itemView.findViewById(R.id.layout_position);
            instrument = (TextView) itemView.findViewById(R.id.tv_instrument);
            direction = (TextView) itemView.findViewById(R.id.tv_direction);
            volume = (TextView) itemView.findViewById(R.id.tv_volume);
            cost = (TextView) itemView.findViewById(R.id.tv_cost);
            lastPrice = (TextView) itemView.findViewById(R.id.tv_last_price);
            profit = (TextView) itemView.findViewById(R.id.tv_profit);
        }
    }

}
