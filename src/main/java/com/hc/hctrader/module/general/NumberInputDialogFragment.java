/*
 * Shows a numeric keypad dialog that reports a value through InputCallback, either typed on its
 * own keys or tapped from a row of reference values read from an Order. The caller must call
 * setPriceData before the dialog is built, and setCallback to receive results. onCreateDialog
 * inflates the layout and wires three input paths into the single EditText: a list of preset
 * amounts, a 3-column digit grid, and a backspace area. The grid's confirm key parses the text and
 * either reports a double and closes, or reports the raw text and stays open. Tapping one of the
 * ten value views reports that view's own number and closes the dialog.
 */
package com.hc.hctrader.module.general;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.a.a.market.Order;
import com.lk.jgjtrader.R;

import java.text.NumberFormat;

public class NumberInputDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Built from the Order's symbol in onCreateDialog, so it is null until the dialog exists;
     * refreshPrices formats every shown value with it.
     */
    private NumberFormat formatter;

    /**
     * Supplied by setPriceData and read for its symbol in onCreateDialog, so it has to be set
     * before the dialog is shown.
     */
    private Order priceData;

    /**
     * May stay null; every call through it is guarded, so results are then silently dropped.
     */
    private InputCallback callback;

    private EditText valueInput;

    private TextView bestBuyPrice;

    private TextView bestSellPrice;

    private TextView lastPrice;

    private TextView lastSettlement;

    private TextView currentOpen;

    private TextView lastClose;

    private TextView highestPrice;

    private TextView lowestPrice;

    private TextView upperLimitPrice;

    private TextView lowerLimitPrice;

    private PredefinedAmountAdapter predefinedAdapter;


    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }


    /**
     * Renders the key codes as grid cells and hands each click to the listener set from
     * onCreateDialog, which decides what the key does.
     */
    private class DigitBoardAdapter extends RecyclerView.Adapter<DigitBoardAdapter.DigitViewHolder> {
        /**
         * Key codes: 0 to 9 are digits, -1 is the decimal point and 10 is confirm; the same array
         * is indexed by position in the click handler.
         */
        private int[] digits;
        private AdapterView.OnItemClickListener itemClickListener;

        public DigitBoardAdapter(int[] digits) {
            this.digits = digits;
        }

        public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
            this.itemClickListener = listener;
        }

        @Override
        public int getItemCount() {
            return digits.length;
        }

        @Override
        public void onBindViewHolder(DigitViewHolder holder, final int position) {
            final int digit = digits[position];
            // Only the label differs per code; every key gets the same click wiring below.
            switch (digit) {
            case -1:
                holder.label.setText(".");
                break;

            case 10:
                holder.label.setText(getResources().getString(R.string.action_confirm));
                break;

            default:
                holder.label.setText(String.valueOf(digit));
                break;
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener has to be set before any cell is tapped. The parent is null and
                    // the position is passed again as the id, because the handlers here only index
                    // their arrays by position.
                    itemClickListener.onItemClick(null, v, position, position);
                }
            });
        }

        @Override
        public DigitViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because RecyclerView attaches the item view itself;
            // the parent is passed only so the item's layout params resolve.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_general_list_center, parent, false);
            DigitViewHolder holder = new DigitViewHolder(view);
            return holder;
        }

        class DigitViewHolder extends RecyclerView.ViewHolder {
            TextView label;

            public DigitViewHolder(View itemView) {
                super(itemView);
                label = (TextView) itemView.findViewById(R.id.general_item);
            }
        }
    }

    /**
     * Lists the preset amount strings from resources; a tap replaces the whole input text with
     * that string instead of appending to it.
     */
    private class PredefinedAmountAdapter extends RecyclerView.Adapter<PredefinedAmountAdapter.PredefinedViewHolder> {
        private String[] amounts;
        private AdapterView.OnItemClickListener itemClickListener;

        public PredefinedAmountAdapter(String[] amounts) {
            this.amounts = amounts;
        }

        public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
            this.itemClickListener = listener;
        }

        @Override
        public int getItemCount() {
            return amounts.length;
        }

        @Override
        public void onBindViewHolder(PredefinedViewHolder holder, final int position) {
            final String amount = amounts[position];
            holder.label.setText(amount);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(null, v, position, position);
                }
            });
        }

        @Override
        public PredefinedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_general_list_center, parent, false);
            PredefinedViewHolder holder = new PredefinedViewHolder(view);
            return holder;
        }

        class PredefinedViewHolder extends RecyclerView.ViewHolder {
            TextView label;

            public PredefinedViewHolder(View itemView) {
                super(itemView);
                label = (TextView) itemView.findViewById(R.id.general_item);
            }
        }
    }

    public NumberInputDialogFragment() {
        // Back and outside taps close this dialog without any callback.
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mainView = inflater.inflate(R.layout.dialog_number_input, null);
        builder.setView(mainView);

        // builder.show() creates and shows the dialog at once, so the window attributes can be
        // changed further down and the same instance is returned to the fragment.
        final Dialog dialog = builder.show();
        valueInput = (EditText) mainView.findViewById(R.id.board_value);
        // TYPE_NULL keeps the system keyboard from opening, so the text changes only through the
        // keys, presets and backspace wired here.
        valueInput.setInputType(InputType.TYPE_NULL);
        final String[] amounts = getResources().getStringArray(R.array.predefined_amount);
        // -1 is the decimal point key, 10 is the confirm key
        final int[] digits = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, -1, 0, 10 };

        RecyclerView predefinedAmount = (RecyclerView) mainView.findViewById(R.id.predefined_amount);
        predefinedAdapter = new PredefinedAmountAdapter(amounts);
        LinearLayoutManager vertLayoutManager = new LinearLayoutManager(getActivity());
        vertLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        predefinedAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                valueInput.setText(amounts[position]);
            }
        });

        predefinedAmount.setVerticalFadingEdgeEnabled(false);
        predefinedAmount.setFadingEdgeLength(0);
        predefinedAmount.setLayoutManager(vertLayoutManager);
        predefinedAmount.setAdapter(predefinedAdapter);

        RecyclerView digitBoard = (RecyclerView) mainView.findViewById(R.id.digit_board);

        // Three columns turn the 12 codes into four rows: 1 2 3, 4 5 6, 7 8 9, then point, 0,
        // confirm.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        final DigitBoardAdapter digitAdapter = new DigitBoardAdapter(digits);

        digitBoard.setLayoutManager(layoutManager);
        digitBoard.setAdapter(digitAdapter);
        digitAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (digits[position]) {
                case -1:
                    // The point is appended without checking for one already present; text such as
                    // "1.2." fails to parse on confirm and takes the onInputEntered path below.
                    valueInput.setText(valueInput.getText().toString() + ".");
                    break;

                case 10:
                    try {
                        // For example "12.5" parses to 12.5 and closes the dialog; an empty field
                        // throws NumberFormatException and goes to the catch.
                        double price = Double.parseDouble(valueInput.getText().toString());
                        if (NumberInputDialogFragment.this.callback != null) {
                            // The value is parsed as a double for the callback.
                            NumberInputDialogFragment.this.callback.onPriceSelected(price);
                        }
                        dialog.dismiss();

                    } catch (NumberFormatException e) {
                        // On a parse failure the unparsed text is passed on and the dialog stays
                        // open, so the user can keep editing.
                        if (NumberInputDialogFragment.this.callback != null) {
                            NumberInputDialogFragment.this.callback.onInputEntered(valueInput.getText().toString());
                        }
                    }
                    break;

                default:
                    // Appends the digit's decimal text: "1" then key 2 gives "12"; leading zeros
                    // are kept, and "007" still parses to 7.
                    valueInput.setText(valueInput.getText().toString() + digits[position]);
                    break;
                }
            }
        });

        // The width is set after builder.show() above. For example, a scale of 1.5 gives 420.
        WindowManager.LayoutParams vlp = dialog.getWindow().getAttributes();
        // The scale is multiplied by 280 first, and the product is then cast to int.
        vlp.width = (int) (AppSettings.getInstance().getScale() * 280);
        dialog.getWindow().setAttributes(vlp);

        RelativeLayout actionBackspace = (RelativeLayout) mainView.findViewById(R.id.action_backspace_container);
        actionBackspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backspace on an empty field does nothing; otherwise the last character is
                // dropped, e.g. "12." becomes "12".
                if (valueInput.getText().length() > 0) {
                    valueInput.setText(valueInput.getText().toString().substring(0, valueInput.getText().length() - 1));
                }
            }
        });

        bestBuyPrice = (TextView) mainView.findViewById(R.id.bestBuyPrice);
        bestSellPrice = (TextView) mainView.findViewById(R.id.bestSellPrice);

        lastPrice = (TextView) mainView.findViewById(R.id.last_price);
        lastSettlement = (TextView) mainView.findViewById(R.id.last_settlement);

        currentOpen = (TextView) mainView.findViewById(R.id.current_open);
        lastClose = (TextView) mainView.findViewById(R.id.last_close);

        highestPrice = (TextView) mainView.findViewById(R.id.highest_price);
        lowestPrice = (TextView) mainView.findViewById(R.id.lowest_price);

        upperLimitPrice = (TextView) mainView.findViewById(R.id.upper_limit_price);
        lowerLimitPrice = (TextView) mainView.findViewById(R.id.lower_limit_price);

        // All ten value views share this fragment's onClick, which reads whichever view was
        // tapped.
        bestBuyPrice.setOnClickListener(this);
        bestSellPrice.setOnClickListener(this);

        lastPrice.setOnClickListener(this);
        lastSettlement.setOnClickListener(this);

        currentOpen.setOnClickListener(this);
        lastClose.setOnClickListener(this);

        highestPrice.setOnClickListener(this);
        lowestPrice.setOnClickListener(this);

        upperLimitPrice.setOnClickListener(this);
        lowerLimitPrice.setOnClickListener(this);

        // Reads the Order's symbol, so setPriceData must already have been called.
        formatter = TradeTextFormat.getPrecisionFormat(priceData.getSymbol());

        // Runs once here after every view is bound; refreshPrices can be called again later to
        // update the values.
        refreshPrices();

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Can be set before or after showing, since it is read only when a key or value is tapped.
     */
    public void setCallback(InputCallback callback) {
        this.callback = callback;
    }

    /**
     * Stores the reference only; the views change on the next refreshPrices call.
     */
    public void setPriceData(Order tick) {
        this.priceData = tick;
    }

    /**
     * Fills the ten value views from priceData and does nothing when it is null. It must only run
     * after onCreateDialog has bound the views and formatter. Each view shows its own value,
     * formatted, while the colour comes from the sign of that value minus getCommission().
     */
    public void refreshPrices() {
        if (priceData != null) {
            double commission = priceData.getCommission();
            // For example, with getFirstPrice() 101.5 and commission 100 the text is 101.5
            // formatted, and the positive difference 1.5 picks the colour.
            bestBuyPrice.setText(TradeTextFormat.colorizeBySignText(priceData.getFirstPrice() - commission, formatter.format(priceData.getFirstPrice())));
            bestSellPrice.setText(TradeTextFormat.colorizeBySignText(priceData.getFirstAmount() - commission, formatter.format(priceData.getFirstAmount())));

            lastPrice.setText(TradeTextFormat.colorizeBySignText(priceData.getPrice() - commission, formatter.format(priceData.getPrice())));
            // The commission itself is shown without colour, as the base every other value is
            // compared against.
            lastSettlement.setText(formatter.format(commission));

            currentOpen.setText(TradeTextFormat.colorizeBySignText(priceData.getProfit() - commission, formatter.format(priceData.getProfit())));
            lastClose.setText(TradeTextFormat.colorizeBySignText(priceData.getFrozenAmount() - commission, formatter.format(priceData.getFrozenAmount())));

            highestPrice.setText(TradeTextFormat.colorizeBySignText(priceData.getStopPrice() - commission, formatter.format(priceData.getStopPrice())));
            lowestPrice.setText(TradeTextFormat.colorizeBySignText(priceData.getFilledPrice() - commission, formatter.format(priceData.getFilledPrice())));

            upperLimitPrice.setText(TradeTextFormat.colorizeBySignText(priceData.getMargin() - commission, formatter.format(priceData.getMargin())));
            lowerLimitPrice.setText(TradeTextFormat.colorizeBySignText(priceData.getFee() - commission, formatter.format(priceData.getFee())));
        }
    }

    /**
     * Handles taps on the ten value views. The tapped view's own text is parsed and reported.
     * Whether or not parsing succeeds, the dialog closes.
     */
    @Override
    public void onClick(View v) {
        try {
            // Only the TextViews registered in onCreateDialog use this listener, so the cast holds
            // for them.
            TextView textView = (TextView) v;
            double price = Double.parseDouble(textView.getText().toString());
            if (callback != null) {
                callback.onPriceSelected(price);
            }

        } catch (NumberFormatException e) {
            // If the tapped text does not parse, the keypad's current text is reported instead of
            // the tapped one.
            if (callback != null) {
                callback.onInputEntered(valueInput.getText().toString());
            }
        }

        dismiss();
    }

    /**
     * onPriceSelected receives a parsed number; onInputEntered receives text that did not parse as
     * a double.
     */
    public static interface InputCallback {
        public void onPriceSelected(double price);
        public void onInputEntered(String amount);
    }
}
