/*
 * Shows a dialog without a title that displays market figures read from an Order. Price values are
 * formatted to the symbol's precision and colored by their sign relative to a base value. The root
 * view is kept across shows: onCreateView inflates it and looks up the TextViews once, and later
 * calls reuse that view and rebind it. setOrder can run before or after the dialog is shown.
 * bindData writes nothing until the views exist, and fills every field with "0" when no order is
 * set.
 */
package com.hc.hctrader.module.general;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.hc.hctrader.util.TradeTextFormat;
import com.hc.hctrader.util.ViewUtils;
import com.lk.a.a.market.Order;
import com.lk.jgjtrader.R;

import java.text.NumberFormat;

public class MarketDetailsDialogFragment extends DialogFragment {

    private TextView strikePrice, priceChange, range, totalVolume, volume, position,
            limitUp, averagePrice, lastSettlement, openPrice, highestPrice, lowestPrice,
            positionDifference, limitDown;

    /**
     * Kept after the first inflate, so reopening the dialog reuses the same views instead of
     * inflating them again.
     */
    private View rootView;

    private Order order;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (rootView != null) {
            // The reused view is rebound first, so an order set while the dialog was hidden
            // appears when it reopens.
            bindData();
            return ViewUtils.detachFromParent(rootView);
        } else {
            rootView = inflater.inflate(R.layout.dialog_marketchart_marketdetails, container, false);
            initViews(rootView);
            bindData();
            return rootView;
        }
    }

    private void initViews(View root) {
        strikePrice = (TextView) root.findViewById(R.id.strike_price);
        priceChange = (TextView) root.findViewById(R.id.price_change);
        range = (TextView) root.findViewById(R.id.range);
        totalVolume = (TextView) root.findViewById(R.id.total_volume);
        volume = (TextView) root.findViewById(R.id.volume);
        position = (TextView) root.findViewById(R.id.position);
        limitUp = (TextView) root.findViewById(R.id.limit_up);
        averagePrice = (TextView) root.findViewById(R.id.average_price);
        lastSettlement = (TextView) root.findViewById(R.id.last_settlement);
        openPrice = (TextView) root.findViewById(R.id.open_price);
        highestPrice = (TextView) root.findViewById(R.id.highest_price);
        lowestPrice = (TextView) root.findViewById(R.id.lowest_price);
        positionDifference = (TextView) root.findViewById(R.id.position_difference);
        limitDown = (TextView) root.findViewById(R.id.limit_down);
        root.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Binds at once only while the fragment is added; otherwise onCreateView binds the stored
     * order later.
     */
    public void setOrder(Order order) {
        this.order = order;
        if (isAdded()) {
            bindData();
        }
    }

    private void bindData() {
        // limitDown is assigned after every other TextView in initViews, so a non-null value means
        // the lookups have run; until then the order is only stored.
        if (limitDown != null) {
            if (order == null) {
                strikePrice.setText("0");
                priceChange.setText("0");
                range.setText("0");
                totalVolume.setText("0");
                volume.setText("0");
                position.setText("0");
                limitUp.setText("0");
                averagePrice.setText("0");
                lastSettlement.setText("0");
                openPrice.setText("0");
                highestPrice.setText("0");
                lowestPrice.setText("0");
                positionDifference.setText("0");
                limitDown.setText("0");
            } else {
                NumberFormat format = TradeTextFormat.getPrecisionFormat(order.getSymbol());
                // The value from getCommission is the base for the change, the percentage and
                // every sign-based color below.
                double base = order.getCommission();
                NumberFormat rangeFormat = TradeTextFormat.getPriceFormat();
                strikePrice.setText(TradeTextFormat.colorizeBySignText(order.getPrice() - base, format.format(order.getPrice())));
                priceChange.setText(TradeTextFormat.colorizeBySignText(order.getPrice() - base, format.format(order.getPrice() - base)));
                // With price 105 and base 100, the change is 5, 5 * 100.0 / 100 gives 5, and
                // rangeFormat's output gets a "%" appended.
                String priceRange = rangeFormat.format((order.getPrice() - base) * 100.0 / base) + "%";
                range.setText(TradeTextFormat.colorizeBySignText(order.getPrice() - base, priceRange));
                totalVolume.setText(String.valueOf(order.getExitLots()));
                // Colored by price minus commission, the same difference used above, but the text
                // shown is the trigger flag as an integer.
                volume.setText(TradeTextFormat.colorizeIntBySign(order.getPrice() - order.getCommission(), order.getTriggerFlag()));
                position.setText(String.valueOf(order.getOrderType()));
                // limitUp is always colored as positive and limitDown as negative, whatever their
                // values.
                limitUp.setText(TradeTextFormat.colorizeBySign(1, format.format(order.getMargin())));
                limitDown.setText(TradeTextFormat.colorizeBySign(-1, format.format(order.getFee())));
                averagePrice.setText(TradeTextFormat.colorizeBySignText(order.getLimitPrice() - base, format.format(order.getLimitPrice())));
                lastSettlement.setText(format.format(base));
                openPrice.setText(format.format(order.getProfit()));
                highestPrice.setText(TradeTextFormat.colorizeBySignText(order.getStopPrice() - base, format.format(order.getStopPrice())));
                lowestPrice.setText(TradeTextFormat.colorizeBySignText(order.getFilledPrice() - base, format.format(order.getFilledPrice())));
                positionDifference.setText(String.valueOf(order.getFlowNo()));
            }
        }
    }

    /**
     * Ignored while the fragment is already added, so repeated calls do not add it again;
     * synchronized makes concurrent callers run one at a time.
     */
    @Override
    public synchronized void show(FragmentManager manager, String tag) {
        if (!isAdded()) {
            super.show(manager, tag);
        }
    }
}
