/*
 * Binds a list of Account entries to card rows, each showing a bank logo, name, card type and the
 * last four digits of the card number. Each getView call reuses a cached view holder, wires click
 * handlers on the card body and its edit and delete buttons, and forwards those events to the
 * BankCardActionListener. An account's active flag decides whether its extra panel with the edit
 * and delete buttons slides in. Clicking a card in select mode makes it the only active one, while
 * toggleAll flips every card. The adapter shares the caller's list, so setCards refills that same
 * list in place.
 */
package com.hc.hctrader.module.general;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lk.model.Account;
import com.lk.jgjtrader.R;

import java.util.List;

/**
 * 显示银行卡的Adapter。
 */
public class BankCardAdapter extends ArrayAdapter<Account> {
    /**
     * Layout inflated for each new row; it must contain every view id that getView looks up.
     */
    private int layoutId;
    private Context context;
    private List<Account> cards;
    /**
     * May be null; every call site checks it before use.
     */
    private BankCardActionListener listener;

    //为true时点击银行卡切换其选中状态，并取消其它银行卡的选中
    private boolean selectMode;

    public BankCardAdapter(Context context, int resourceId, boolean selectMode, List<Account> objects, BankCardActionListener listener) {
        super(context, resourceId, objects);
        layoutId = resourceId;
        this.context = context;
        cards = objects;
        this.listener = listener;
        this.selectMode = selectMode;
    }

    /**
     * Leaves selectMode false, so card clicks only notify the listener and never change active
     * flags.
     */
    public BankCardAdapter(Context context, int resourceId, List<Account> objects, BankCardActionListener listener) {
        super(context, resourceId, objects);
        layoutId = resourceId;
        this.context = context;
        cards = objects;
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Account account = cards.get(position);
        final BankCardViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutId, null);
            holder = new BankCardViewHolder();
            holder.cardNameView = (TextView) convertView.findViewById(R.id.express_bank_card_name);
            holder.cardTypeView = (TextView) convertView.findViewById(R.id.express_bank_card_type_layout);
            holder.cardNoView = (TextView) convertView.findViewById(R.id.express_bank_card_no);
            holder.extraPanel = (LinearLayout) convertView.findViewById(R.id.item_extra_function);
            // A fresh row starts with the panel hidden, so showExtraPanel below animates out only
            // a panel that was really visible.
            holder.extraPanel.setVisibility(View.GONE);
            holder.editButton = (Button)convertView.findViewById(R.id.item_edit);
            holder.deleteButton = (Button)convertView.findViewById(R.id.item_delete);
            holder.cardLayout = (LinearLayout) convertView.findViewById(R.id.express_bank_card);
            holder.logoView = (ImageView) convertView.findViewById(R.id.bank_card_img);
            convertView.setTag(holder);
        } else {
            holder = (BankCardViewHolder) convertView.getTag();
        }
        // Runs on every bind, recycled or new, so a reused row takes on the panel state of the
        // account now bound to it.
        showExtraPanel(holder, account);
        holder.cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //选择模式下只能选一个
                if(selectMode) {
                    // Compares by reference, so the clicked card's flag is flipped and every other
                    // card is cleared. Clicking the only active card therefore leaves none active.
                    // Example: with A active and B inactive, clicking B gives A false and B true.
                    for (Account r : cards) {
                        if (r == account) {
                            account.setActive(!account.isActive());
                        } else {
                            r.setActive(false);
                        }
                    }
                    // Redraws every row so showExtraPanel shows or hides each panel to match the
                    // new flags.
                    notifyDataSetChanged();
                }
                if (listener != null) {
                    // Reads the card by position at click time, and it runs after any select-mode
                    // change, so the reported card's isActive already reflects this click.
                    listener.onCardChecked(position, cards.get(position));
                }
            }
        });
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onEditCard(cards.get(position));
                }
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onDeleteCard(cards.get(position));
                }
            }
        });
        // The logo is chosen from the account's sector value, which is treated as a bank code.
        holder.logoView.setImageResource(bankIconRes(cards.get(position).getSector()));
        holder.cardNameView.setText(cards.get(position).getName());
        // Market "CR" labels a credit card; any other value, including null, labels a debit card.
        if ("CR".equals(cards.get(position).getMarket())){
            holder.cardTypeView.setText("信用卡");
        }else {
            holder.cardTypeView.setText("储蓄卡");
        }
        // The region value holds the card number, and only its last four characters are shown.
        holder.cardNoView.setText(maskCardNo(cards.get(position).getRegion()));

        return convertView;
    }

    /**
     * Returns 尾号 followed by the last four characters; for example, 6222021234567890 gives 尾号7890.
     * Input shorter than four characters makes substring throw, and null throws on length.
     */
    private String maskCardNo(String no) {
        int len = no.length();
        return "尾号" + no.substring(len - 4, len);
    }

    /**
     * Inverts each card's flag on its own, so mixed states stay mixed; unlike a select-mode click,
     * this can leave several cards active.
     */
    public void toggleAll() {
        for (Account card : cards) {
            card.setActive(!card.isActive());
        }
        notifyDataSetChanged();
    }

    /**
     * Loads both animations on each call. An active card always gets the slide-in and is shown,
     * even when it is already visible. An inactive card is animated out only while its panel is
     * visible, so hidden rows don't replay the slide-out.
     */
    private void showExtraPanel(BankCardViewHolder holder, Account card) {

        View extraPanel = holder.extraPanel;
        Animation in = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
        Animation out = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
        if (card.isActive()) {
            extraPanel.setAnimation(in);
            extraPanel.setVisibility(View.VISIBLE);
        } else if (extraPanel.getVisibility() == View.VISIBLE) {
            extraPanel.setAnimation(out);
            extraPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById; it is stored as the row
     * view's tag.
     */
    public static class BankCardViewHolder {
        private TextView cardNameView;
        private TextView cardTypeView;
        private TextView cardNoView;

        private LinearLayout extraPanel;
        private Button editButton;
        private Button deleteButton;
        private LinearLayout cardLayout;
        private ImageView logoView;
    }

    /**
     * Maps a bank code to its logo. Any unlisted code falls back to the ABC icon, and a null code
     * throws from the string switch.
     */
    private int bankIconRes(String bankCode) {

        int iconRes = 0;
        switch (bankCode) {
            case "ABC":
                iconRes = R.drawable.ic_bank_abc;
                break;
            case "BOC":
                iconRes = R.drawable.ic_bank_boc;
                break;
            case "CCB":
                iconRes = R.drawable.ic_bank_ccb;
                break;
            case "COMM":
                iconRes = R.drawable.ic_bank_comm;
                break;
            case "ICBC":
                iconRes = R.drawable.ic_bank_icbc;
                break;
            case "CMB":
                iconRes = R.drawable.ic_bank_cmb;
                break;
            case "SPDB":
                iconRes = R.drawable.ic_bank_spdb;
                break;
            default:
                iconRes = R.drawable.ic_bank_abc;
                break;
        }
        return iconRes;
    }

    /**
     * Receives row events; each callback is called only when a listener was supplied.
     */
    public interface BankCardActionListener {
        void onCardChecked(int position, Account card);

        void onEditCard(Account card);

        void onDeleteCard(Account card);
    }

    /**
     * Replaces the contents of the shared list rather than the reference, so the base
     * ArrayAdapter, which holds the same list, sees the new entries. Passing the adapter's own
     * list would clear it before copying and leave it empty.
     */
    public void setCards(List<Account> cards) {
        this.cards.clear();
        this.cards.addAll(cards);
        notifyDataSetChanged();
    }
}
