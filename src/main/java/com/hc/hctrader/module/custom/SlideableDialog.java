/*
 * Builds a custom dialog from a fixed inflated layout, with an optional title, a message or custom
 * content view, and up to two buttons. Callers set text, listeners and cancelability on the
 * Builder, then call create(), which reads those fields once to fill and show or hide parts of the
 * layout. Each visible button calls its listener, if any, with the dialog and the matching button
 * constant, then dismisses the dialog. The returned dialog is not shown; the caller must show it.
 */
package com.hc.hctrader.module.custom;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lk.jgjtrader.R;

/**
 * Adds no behavior to Dialog; create() always builds it with the R.style.Dialog theme.
 */
public class SlideableDialog extends Dialog {

    public SlideableDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {

        private String title;

        private String message;

        private View contentView;


        private String negativeText;

        private String positiveText;


        /**
         * A null listener is allowed; the button still dismisses the dialog when clicked.
         */
        private DialogInterface.OnClickListener negativeListener;

        private DialogInterface.OnClickListener positiveListener;

        private Context context;

        /**
         * Defaults to true in the constructor, so a dialog can be cancelled unless
         * setCancelable(false) is called.
         */
        private boolean cancelable;


        public Builder(Context context) {
            this.context = context;
            this.cancelable = true;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setPositiveButton(String positiveText, DialogInterface.OnClickListener listener) {
            this.positiveText = positiveText;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeText, DialogInterface.OnClickListener listener) {
            this.negativeText = negativeText;
            this.negativeListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * setBackground, used when there is no negative button, exists only from API 16
         * (JELLY_BEAN).
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public SlideableDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final SlideableDialog dialog = new SlideableDialog(context,
                    R.style.Dialog);

            View layout = inflater.inflate(R.layout.dialog_custom_slideable,
                    null);

            dialog.setCancelable(cancelable);

            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Null and empty titles both leave the title view as the layout defines it; only a
            // non-empty title is made visible and set.
            if (!"".equals(title) && title != null) {
                ((TextView) layout.findViewById(R.id.title))
                        .setVisibility(View.VISIBLE);
                ((TextView) layout.findViewById(R.id.title)).setText(title);
            }


            // The button's text is fixed at create() time, but the click handler reads
            // positiveListener from the Builder when clicked, so a later setPositiveButton call
            // changes the listener but not the text.
            if (positiveText != null) {
                ((Button) layout.findViewById(R.id.positive_button))
                        .setText(positiveText);

                ((Button) layout.findViewById(R.id.positive_button))
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (positiveListener != null) {
                                    positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                                }
                                dialog.dismiss();
                            }
                        });
            } else {
                // With no positive text the button is hidden even if a listener was given.
                layout.findViewById(R.id.positive_button)
                        .setVisibility(View.GONE);
            }

            if (negativeText != null) {
                ((Button) layout.findViewById(R.id.negative_button))
                        .setText(negativeText);

                ((Button) layout.findViewById(R.id.negative_button))
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (negativeListener != null) {
                                    negativeListener
                                            .onClick(
                                                    dialog,
                                                    DialogInterface.BUTTON_NEGATIVE);
                                }
                                dialog.dismiss();
                            }
                        });
            } else {
                // A missing negative text hides that button and gives the positive button a
                // different background drawable, whether or not the positive button is itself
                // visible.
                layout.findViewById(R.id.negative_button).setVisibility(
                        View.GONE);
                layout.findViewById(R.id.positive_button).setBackground(
                        context.getResources().getDrawable(
                                R.drawable.selector_dialog_round_rect_confirm_positive));
            }

            // A non-empty message wins over contentView; only this branch makes the content
            // ScrollView visible.
            if (!"".equals(message) && message != null) {
                ((TextView) layout.findViewById(R.id.message)).setText(message);
                ((ScrollView) layout.findViewById(R.id.content))
                        .setVisibility(View.VISIBLE);
            } else if (contentView != null) {
                ((ScrollView) layout.findViewById(R.id.content))
                        .removeAllViews();
                ((ScrollView) layout.findViewById(R.id.content)).addView(
                        contentView, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
            }
            dialog.setContentView(layout);
            return dialog;
        }

    }
}
