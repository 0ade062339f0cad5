/*
 * Number-entry dialog with a 3-column on-screen key pad that writes into an EditText the system
 * keyboard cannot type into. Keys come from an int array: digits append themselves, -1 adds a
 * decimal point or flips the sign depending on allowNegative, and 10 parses the text and reports
 * it to NumberInputListener. A separate backspace area removes the last character. setHint,
 * setAllowNegative and setListener take effect when set before onCreateDialog, since it reads hint
 * and allowNegative once and the key handler reads listener on each press.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.lk.jgjtrader.R;

public class DefaultNumberInputDialogFragment extends DialogFragment implements View.OnClickListener {
    private String hint;
    private EditText inputField;
    /**
     * Chooses how the -1 key behaves and what it is labelled; read when the dialog is created.
     */
    private boolean allowNegative = false;

    private NumberInputListener listener;
    public DefaultNumberInputDialogFragment() {
        setCancelable(true);
    }

    /**
     * Sets whether this input keyboard allows negative values or not.
     * @param allow true to allow negative numbers, false otherwise.
     */
    public void setAllowNegative(boolean allow) {
        this.allowNegative = allow;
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

    @Override
    public void show(FragmentManager manager, String tag) {
        // A second show while the fragment is already added is ignored rather than adding it
        // twice.
        if (!isAdded()) {
            super.show(manager, tag);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View root = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_number_input_default, null);
        builder.setView(root);

        // builder.show() both creates and displays the AlertDialog, so dialog.getWindow() below is
        // available for setting the width.
        final Dialog dialog = builder.show();
        inputField = (EditText) root.findViewById(R.id.board_value);
        // TYPE_NULL keeps the soft keyboard away, so input comes only from the key pad and
        // backspace.
        inputField.setInputType(InputType.TYPE_NULL);

        if(hint != null) {
            inputField.setHint(hint);
        }
        else {
            inputField.setHint("请输入价格.");
        }

        //initialize digit board; -1 is the dot / sign key, 10 is the confirm key
        final int digits [] = new int[] {1,2 ,3,
                4,5,6,
                7,8,9,
                -1, 0, 10};

        final LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);

        final RecyclerView digitBoard = (RecyclerView)root.findViewById(R.id.digit_board);


        // Three columns over the 12 keys give a 4-row pad.
        final GridLayoutManager digitBoardManager = new GridLayoutManager(getActivity(), 3);

        final DigitBoardAdapter boardAdapter = new DigitBoardAdapter(digits, allowNegative);
        digitBoard.setLayoutManager(digitBoardManager);

        digitBoard.setAdapter(boardAdapter);
        boardAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Switches on the key value at the clicked position, not the position itself.
                // Position 9 holds -1 and position 11 holds 10.
                switch(digits[position]) {
                    case -1:
                        if(!allowNegative) {
                            // The dot is appended with no check for an existing one. Input such as
                            // "1..", an empty field or a lone "-" fails to parse on confirm and
                            // goes to onInputInvalid.
                            inputField.setText(inputField.getText().toString() + ".");
                        }
                        else {
                            // The sign key needs at least one character before it can flip
                            // anything.
                            if(inputField.getText().length() == 0) {
                                AppSettings.getInstance().showMessage("请先输入一个档位");
                                return;
                            }
                            boardAdapter.toggleSign();
                            boardAdapter.notifyItemChanged(position);
                            // Removes everything up to and including the minus sign, for example
                            // "-12" becomes "12"; otherwise it prefixes one, so "12" becomes
                            // "-12".
                            if(inputField.getText().toString().contains("-")) {
                                String signed = inputField.getText().toString();
                                inputField.setText(signed.substring(signed.indexOf("-") + 1));
                            }
                            else {
                                inputField.setText("-" + inputField.getText().toString());
                            }
                        }
                        break;

                    case 10:

                        try {
                            // Example: "12.5" gives 12.5. The dialog is dismissed only after a
                            // successful parse; on failure it stays open for correction.
                            double number = Double.parseDouble(inputField.getText().toString());
                            if(listener != null) {
                                listener.onNumberEntered(number);
                            }
                            dialog.dismiss();
                        }
                        catch(NumberFormatException e) {
                            Log.e("格式转换异常", e.toString());
                            if(listener != null) {
                                listener.onInputInvalid(inputField.getText().toString());
                            }
                        }
                        break;

                    default:
                        // String concatenation appends the int key, so "1" followed by key 2 gives
                        // "12".
                        inputField.setText(inputField.getText().toString() + digits[position]);
                        break;
                }
            }
        });

        //设置对话框宽度
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // The scale is multiplied before the result is cut to an int. A scale of 2.75 gives
        // 2.75 * 180 = 495 pixels.
        layoutParams.width = (int)(AppSettings.getInstance().getScale() * 180);
        dialog.getWindow().setAttributes(layoutParams);

        RelativeLayout container = (RelativeLayout)root.findViewById(R.id.action_backspace_container);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard keeps backspace on an empty field from calling substring with a
                // negative end.
                if(inputField.getText().length() > 0) {
                    inputField.setText(inputField.getText().toString().substring(0, inputField.getText().length() - 1));
                }
            }
        });
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void setListener(NumberInputListener listener) {
        this.listener = listener;
    }

    /**
     * Parses the clicked TextView's text as a float and reports it. On failure it reports the
     * input field's text instead, and it dismisses in both cases.
     */
    @Override
    public void onClick(View view) {
        try {
            float value = Float.parseFloat(((TextView)view).getText().toString());
            if(listener != null) {
                listener.onNumberEntered(value);
            }
        }
        catch(NumberFormatException e) {
            if(listener != null) {
                listener.onInputInvalid(inputField.getText().toString());
            }
        }
        dismiss();
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    /**
     * Holds the key's label view, looked up once when the holder is created.
     */
    private class DigitViewHolder extends RecyclerView.ViewHolder {
        TextView label;
        public DigitViewHolder(View itemView) {
            super(itemView);
            label = (TextView)itemView.findViewById(R.id.general_item);
        }
    }

    private class DigitBoardAdapter extends RecyclerView.Adapter<DigitViewHolder> {
        private int keys[];
        private boolean signToggled;
        /**
         * When true, the -1 key is labelled "+/-"; when false, it is labelled ".".
         */
        private boolean showSignLabel;

        private AdapterView.OnItemClickListener itemClickListener;

        public DigitBoardAdapter(int keys[], boolean showSignLabel) {
            this.keys = keys;
            this.showSignLabel = showSignLabel;
        }

        @Override
        public void onBindViewHolder(DigitViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public DigitViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public void toggleSign() {
            this.signToggled = !signToggled;
        }

        public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
            this.itemClickListener = listener;
        }

        public DigitViewHolder createHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(getActivity()).inflate(R.layout.item_general_list_center, parent, false);
            return new DigitViewHolder(root);
        }

        @Override
        public int getItemCount() {
            return keys.length;
        }

        public void bindHolder(DigitViewHolder holder, final int position) {
            int key = keys[position];
            switch(key) {
                case -1:
                    holder.label.setText(showSignLabel ? "+/-":".");
                    break;
                case 10:
                    // Key 10 shows the localized confirm label.
                    holder.label.setText(getResources().getString(R.string.action_confirm));
                    break;
                default:
                    holder.label.setText(String.valueOf(key));
                    break;
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forwards to the AdapterView-style listener with a null parent and the
                    // position as the id. The handler set in onCreateDialog uses only position.
                    itemClickListener.onItemClick(null, v, position, position);
                }
            });
        }
    }
    /**
     * onNumberEntered receives the parsed value; onInputInvalid receives the raw text that failed
     * to parse.
     */
    public interface NumberInputListener {
        void onNumberEntered(double value);
        void onInputInvalid(String value);
    }
}
