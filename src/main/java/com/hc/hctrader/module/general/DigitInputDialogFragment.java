/*
 * Shows a dialog that collects a positive whole number from an on-screen keypad or from a list of
 * preset amounts, and hands that number to an AmountConfirmListener. onCreateDialog inflates the
 * layout and wires up two RecyclerViews. A tap in the vertical preset list replaces the text, and
 * a tap in the three-column key grid appends a digit, deletes the last character or confirms. The
 * EditText is the only state the two grids share: confirm parses its text and either reports the
 * number or shows a message. The hint and both listeners can be set before the dialog is built,
 * because onCreateDialog and onDismiss read them only when they run.
 */
package com.hc.hctrader.module.general;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.lk.jgjtrader.R;

/**
 * Show a dialog with numeric keyboard
 */
public class DigitInputDialogFragment extends DialogFragment {

    /**
     * Null until onCreateDialog runs, which is why setHint checks it before use.
     */
    private EditText valueInput;
    /**
     * Kept so that a hint set before the dialog exists is applied when onCreateDialog inflates the
     * field.
     */
    private CharSequence hint;
    private AmountConfirmListener confirmListener;
    private DialogInterface.OnDismissListener dismissListener;
    private PredefinedAmountAdapter predefinedAdapter;

    public DigitInputDialogFragment() {
        setCancelable(true);
    }

    /**
     * Does nothing when getDialog returns null, for example before the dialog is created.
     */
    public void dismissDialog() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View container = inflater.inflate(R.layout.dialog_digit_input, null);
        builder.setView(container);
        AlertDialog dialog = builder.show();

        valueInput = (EditText) container.findViewById(R.id.board_value);
        if (hint != null) {
            valueInput.setHint(hint);
        }
        // With TYPE_NULL the system keyboard is not used, so the text changes only through the two
        // grid click handlers below.
        valueInput.setInputType(InputType.TYPE_NULL);

        // Each preset string is copied verbatim into the field, so confirm can report it only if
        // Integer.parseInt accepts it as a non-zero number.
        final String[] amounts = getResources().getStringArray(R.array.predefined_amount);
        // The grid shows three keys per row: 1 2 3 / 4 5 6 / 7 8 9 / -1 0 10. Key -1 deletes a
        // character and key 10 confirms. The click handler here and the labels in bindKey both
        // depend on these two special values.
        final int[] keys = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, -1, 0, 10};

        RecyclerView lstAmounts = (RecyclerView) container.findViewById(R.id.predefined_amount);
        predefinedAdapter = new PredefinedAmountAdapter(amounts);
        LinearLayoutManager amountLayoutMgr = new LinearLayoutManager(getActivity());
        amountLayoutMgr.setOrientation(LinearLayoutManager.VERTICAL);
        predefinedAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Replaces the current text rather than appending to it.
                valueInput.setText(amounts[position]);
            }
        });
        lstAmounts.setVerticalFadingEdgeEnabled(false);
        lstAmounts.setFadingEdgeLength(0);
        lstAmounts.setLayoutManager(amountLayoutMgr);
        lstAmounts.setAdapter(predefinedAdapter);

        RecyclerView digitBoard = (RecyclerView) container.findViewById(R.id.digit_board);
        GridLayoutManager keyboardLayoutMgr = new GridLayoutManager(getActivity(), 3);
        KeyboardAdapter keyboard = new KeyboardAdapter(keys);
        digitBoard.setLayoutManager(keyboardLayoutMgr);
        digitBoard.setAdapter(keyboard);
        keyboard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Switches on the key value stored at the tapped position, not on the position
                // itself.
                switch (keys[position]) {
                    case 10:
                        String valueString = valueInput.getText().toString();
                        // With empty text nothing is reported, but control still falls through to
                        // the dismiss below.
                        if (valueString.length() == 0) {
                            // do nothing when input is empty
                        } else {
                            int result = 0;
                            // Text that fails to parse, such as "99999999999", which is too large
                            // for an int, leaves result at 0 and so gets the same message as a
                            // zero entry.
                            try {
                                result = Integer.parseInt(valueString);
                            } catch (NumberFormatException e) {
                            }
                            // Without a listener there is no zero check, and the dialog simply
                            // closes.
                            if (confirmListener != null) {
                                if (result == 0) {
                                    AppSettings.getInstance().showMessage(
                                            getResources().getString(R.string.input_not_allow_zero));
                                    // keep the dialog open so the amount can be corrected
                                    break;
                                } else {
                                    confirmListener.onAmountConfirmed(result);
                                }
                            }
                        }
                        // Reached for empty text, when no listener is set, and after a non-zero
                        // amount has been reported.
                        dialog.dismiss();
                        break;
                    case -1:
                        if (valueInput.getText().length() > 0) {
                            // Removes the last character, so "123" becomes "12"; empty text is
                            // left unchanged.
                            valueInput.setText(valueInput.getText().toString().substring(0, valueInput.getText().length() - 1));
                        }
                        break;
                    default:
                        // Appends by string concatenation: "12" followed by key 3 gives "123".
                        // Leading zeros stay in the text, so "05" confirms as 5.
                        valueInput.setText(valueInput.getText().toString() + keys[position]);
                        break;
                }
            }
        });

        // The window attributes are edited and written back before the dialog is returned.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The cast truncates the product after multiplying, so a scale of 2.75 yields 2.75 * 240 =
        // 660 pixels.
        params.width = (int) (AppSettings.getInstance().getScale() * 240);
        dialog.getWindow().setAttributes(params);
        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    /**
     * The external dismiss listener runs before the fragment's own dismiss handling.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
    }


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

    /**
     * Works before or after the dialog exists: it stores the hint and, if the field is already
     * inflated, applies it at once.
     */
    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (valueInput != null) {
            valueInput.setHint(hint);
        }
    }

    /**
     * Shows one centered row per preset string. A tap reports through the AdapterView listener
     * with a null parent and the position as both index and id.
     */
    private class PredefinedAmountAdapter extends RecyclerView.Adapter<PredefinedAmountAdapter.AmountViewHolder> {

        class AmountViewHolder extends RecyclerView.ViewHolder {
            TextView label;

            public AmountViewHolder(View itemView) {
                super(itemView);
                label = (TextView) itemView.findViewById(R.id.general_item);
            }
        }

        private String[] amounts;
        private AdapterView.OnItemClickListener itemClickListener;

        public PredefinedAmountAdapter(String[] amounts) {
            this.amounts = amounts;
        }

        public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
            itemClickListener = listener;
        }

        @Override
        public AmountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View item = inflater.inflate(R.layout.item_general_list_center, parent, false);
            return new AmountViewHolder(item);
        }

        @Override
        public void onBindViewHolder(AmountViewHolder holder, int position) {
            bindItem(holder, position);
        }

        @Override
        public int getItemCount() {
            return amounts.length;
        }

        public void bindItem(AmountViewHolder holder, final int position) {
            String amount = amounts[position];
            holder.label.setText(amount);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at tap time; onCreateDialog sets it right after
                    // constructing the adapter.
                    itemClickListener.onItemClick(null, v, position, position);
                }
            });
        }
    }

    /**
     * Shows one cell per key value and reports taps the same way the preset list does, with a null
     * parent and the position as the id.
     */
    private class KeyboardAdapter extends RecyclerView.Adapter<KeyboardAdapter.KeyViewHolder> {

        class KeyViewHolder extends RecyclerView.ViewHolder {
            TextView label;

            public KeyViewHolder(View itemView) {
                super(itemView);
                label = (TextView) itemView.findViewById(R.id.general_item);
            }
        }

        private int[] keys;
        private AdapterView.OnItemClickListener itemClickListener;

        public KeyboardAdapter(int[] keys) {
            this.keys = keys;
        }

        public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
            itemClickListener = listener;
        }

        @Override
        public KeyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View item = inflater.inflate(R.layout.item_general_list_center, parent, false);
            return new KeyViewHolder(item);
        }

        @Override
        public void onBindViewHolder(KeyViewHolder holder, int position) {
            bindKey(holder, position);
        }

        @Override
        public int getItemCount() {
            return keys.length;
        }

        /**
         * Key 10 gets the confirm label, key -1 the back label, and every other key its own digit.
         */
        public void bindKey(KeyViewHolder holder, final int position) {
            int key = keys[position];
            switch (key) {
                case 10:
                    holder.label.setText(getResources().getString(R.string.action_confirm));
                    break;
                case -1:
                    holder.label.setText(getResources().getString(R.string.input_back));
                    break;
                default:
                    holder.label.setText(String.valueOf(key));
                    break;
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemClickListener.onItemClick(null, view, position, position);
                }
            });
        }
    }

    public void setConfirmListener(AmountConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * onCreateDialog calls this only with a non-zero value that parsed successfully.
     */
    public interface AmountConfirmListener {
        void onAmountConfirmed(int amount);
    }
}
