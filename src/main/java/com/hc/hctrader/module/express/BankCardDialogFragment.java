/*
 * Shows a full-width dialog for binding a new bank card, or for editing one passed in the
 * "bankEdit" argument. Text watchers on each input re-run the validity checks that enable the send
 * and confirm buttons. The bank picker fetches the bank list on a background task and hands it to
 * the main-thread Handler as message 1. That list fills a dropdown popup, and the chosen bank
 * limits which card type can be picked. Confirm runs either the step-one bind (new card) or the
 * edit bind (existing card) in the background, then sets resultOk on success and dismisses.
 * Strings posted on the default EventBus fill the card-number field; the fragment registers in
 * onCreate and unregisters in onDismiss, where the ResultCallback receives resultOk.
 */
package com.hc.hctrader.module.express;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.util.AppExitHelper;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.api.RemoteApiClient;
import com.lk.api.ServiceException;
import com.lk.model.Account;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.util.IdCardValidator;
import com.lk.jgjtrader.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class BankCardDialogFragment extends DialogFragment
        implements View.OnClickListener {
    private LinearLayout bankCardLayout;
    private TextView bankNameText;
    private EditText cardNoEdit;
    private LinearLayout creditLayout;
    private TextView validThruText;
    private EditText cvv2Edit;
    private EditText idNoWatcher2;
    private EditText nameWatcher2;
    private EditText phoneWatcher2;
    private EditText smsWatcher2;
    private RadioButton creditRadio;
    private RadioButton debitRadio;
    private Button sendSmsButton;
    private Button confirmButton;
    private ListView bankListView;
    private PopupWindow bankPopup;
    private List<Account> bankList;
    private ArrayAdapter<Account> bankAdapter;
    private Account selectedBank;
    /**
     * Cancelled by the Handler's message 0 when the countdown has reached zero or below.
     */
    private ScheduledFuture countdownTask;
    /**
     * Either "DR" or "CR", set by the radio group listener. "CR" makes validity date and CVV2
     * required in canSendSms and canConfirm. "DR" makes both fields be blanked before a bind
     * request is built.
     */
    private String cardType;
    /**
     * canSendSms enables sending only while this is exactly 60. resetCountdown sets it to 0, and
     * Handler message 0 then puts it back to 60 and re-enables the button.
     */
    private int countdown = 60;
    /**
     * Main-thread handler created in initViews. Background tasks post to it so that only it
     * touches the views: message 0 updates the send button, 1 installs the bank list, and 7
     * dismisses.
     */
    private Handler handler;
    /**
     * Each watcher below keeps an empty flag for its field, and canSendSms and canConfirm read
     * those flags instead of the text.
     */
    private EmptyTextWatcher cardNoWatcher2;
    private EmptyTextWatcher cvv2Watcher;
    private IdNoWatcher idNoWatcher;
    private EmptyTextWatcher nameWatcher;
    private EmptyTextWatcher phoneWatcher;
    private EmptyTextWatcher bankNameWatcher;
    private EmptyTextWatcher smsWatcher;
    private AppSettings appHelper;
    private DatePickerDialog validThruDialog;
    private int[] provinceArrays;
    private NfcAdapter nfcAdapter;
    private TextView nfcView;
    /**
     * Holds the id returned by a successful step-one bind.
     */
    private String bankBindId;
    /**
     * Notified once from onDismiss with the value of resultOk.
     */
    private ResultCallback resultCallback;
    /**
     * Set to true only after a bind or edit request succeeds. It stays false when the dialog is
     * cancelled or a request fails, and that is what the callback receives.
     */
    private boolean resultOk;

    /**
     * When non-null the dialog is in edit mode: fillBankCard pre-fills the inputs, and confirm
     * sends its code to the edit call. After a successful step-one bind it is replaced by an
     * Account built from the entered data.
     */
    private Account bankCard;

    /**
     * Reads the optional card to edit from the arguments. It registers for EventBus events here,
     * and onDismiss balances that with unregister.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appHelper = AppSettings.getInstance();

        if (getArguments() != null && getArguments().getSerializable("bankEdit") != null)
            bankCard = (Account) getArguments().getSerializable("bankEdit");

        EventBus.getDefault().register(this);
    }

    /**
     * Inflates the title-less layout, wires every view, then pre-fills from bankCard. Pre-filling
     * must come after initViews: the setText calls in fillBankCard fire the watchers installed
     * there, so their empty flags and the button states match the filled text.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_fragment_bankcard, container, false);
        initViews(view);

        fillBankCard(bankCard);
        return view;
    }

    /**
     * Runs once the dialog window exists, and stretches it to the full screen width while keeping
     * its height fitted to the content.
     */
    @Override
    public void onStart() {
        super.onStart();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        Window window = getDialog().getWindow();
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The first tap loads the bank list from the server. Later taps reuse the cached list
            // and only reopen the popup.
            case R.id.express_bank_card:
                if (bankList.size() == 0) {
                    appHelper.showProgress("正在获取银行列表...", getActivity());
                    appHelper.execute(new Runnable() {
                        @Override
                        public void run() {
                            RemoteApiClient client = RemoteApiClient.getInstance();
                            try {
                                // This local list shadows the field. It reaches the field only
                                // through message 1, where the main thread copies it in.
                                List<Account> bankList = client.getBankList(appHelper.checkSession(getContext()));
                                if (bankList != null) {
                                    Message msg = new Message();
                                    msg.what = 1;
                                    msg.obj = bankList;
                                    handler.sendMessage(msg);
                                } else
                                    appHelper.hideProgress();
                            } catch (Exception e) {
                                Log.e(getClass().toString(), "获取银行卡列表失败：", e);
                                appHelper.hideProgress();
                            }
                        }
                    });
                } else {
                    bankPopup.showAsDropDown(bankCardLayout);
                }
                break;
            // Opens a year/month picker limited to the range from five years before today to
            // twenty years after.
            case R.id.express_bank_card_valid_thru:
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                validThruDialog = new DatePickerDialog(getActivity(),
                        android.R.style.Theme_Material_Light_Dialog_Alert,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // The chosen month is stored as its first day, formatted by
                                // TradeTextFormat.dateFormat(). The day is set to 1 before the
                                // month, so a month shorter than today's day cannot overflow: with
                                // today on the 31st, choosing a 30-day month would otherwise roll
                                // into the next month.
                                SimpleDateFormat dateFormat = TradeTextFormat.dateFormat();
                                Date date = new Date();
                                date.setDate(1);
                                date.setYear(year - 1900);
                                date.setMonth(monthOfYear);
                                validThruText.setText(dateFormat.format(date));
                            }
                        }, year, month, day);
                // One Calendar serves for both bounds. Each getTimeInMillis is read before the
                // next set call changes it.
                Calendar maxDate = Calendar.getInstance();
                maxDate.set(year + 20, month, day);
                validThruDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
                maxDate.set(year - 5, month, day);
                validThruDialog.getDatePicker().setMinDate(maxDate.getTimeInMillis());
                TextView title = new TextView(getActivity());
                title.setText("选择有效期(年/月)");
                // Padding of 15 and 10 units is multiplied by the app scale factor, so it keeps
                // its size across screen densities.
                title.setPadding((int) (15 * appHelper.getScale()), (int) (10 * appHelper.getScale()), 0, (int) (10 * appHelper.getScale()));
                validThruDialog.setCustomTitle(title);
                validThruDialog.setCancelable(true);
                validThruDialog.show();
                // hide the day column so only year and month can be picked
                int day1 = validThruDialog.getContext().getResources().getIdentifier("android:id/day", null, null);
                View day1Picker = validThruDialog.findViewById(day1);
                // If the theme's picker has no view with that id, the lookup gives null and the
                // day column simply stays visible.
                if (day1Picker != null)
                    day1Picker.setVisibility(View.GONE);
                break;
            case R.id.express_sendsms:
                sendSms();
                break;
            // A new card goes through sendSms, which validates and then runs the step-one bind. In
            // edit mode the edited fields are sent with the existing card's code.
            case R.id.capital_pay_bank_card_confirm:
                if (bankCard == null)
                    sendSms();
                else {
                    // In edit mode fillBankCard has already built selectedBank from the passed
                    // card, so its name and sector are available here.
                    final String sector = selectedBank.getSector();
                    final String name = selectedBank.getName();
                    final String cardNo = cardNoEdit.getText().toString();
                    final String idName = nameWatcher2.getText().toString();
                    final String idNo = idNoWatcher2.getText().toString();
                    final String phone = phoneWatcher2.getText().toString();
                    final String cvv2;
                    final String validThru;
                    // Debit cards send no CVV2 or validity date. The fields are cleared on the UI
                    // thread before being read, so empty strings go into the request.
                    if ("DR".equals(cardType)) {
                        cvv2Edit.setText("");
                        validThruText.setText("");
                    }
                    cvv2 = cvv2Edit.getText().toString();
                    validThru = validThruText.getText().toString();
                    appHelper.execute(new Runnable() {
                        @Override
                        public void run() {
                            RemoteApiClient client = RemoteApiClient.getInstance();
                            try {
                                String result = client.bindBankCard(appHelper.checkSession(BankCardDialogFragment.this.getContext()), bankCard.getCode(), null, sector, cardType, cardNo, name,
                                        idName, idNo, "IC", phone, cvv2, validThru);
                                // Only the exact reply "ok" counts as success. Any other reply,
                                // including null, shows a retry message and leaves the dialog
                                // open. Exceptions are only logged.
                                if (result != null && result.equals("ok")) {
                                    appHelper.showMessage("修改成功");
                                    resultOk = true;
                                    dismiss();
                                } else
                                    appHelper.showMessage("服务器开了小差，请稍后重试");
                            } catch (IOException | JSONException | ServiceException e) {
                                Log.e(getClass().toString(), "修改银行卡信息错误：", e);
                            }
                        }
                    });
                }
                break;
            case R.id.express_bank_card_nfc:
                // Opens the NFC card-reading screen on top of this dialog.
                startActivity(new Intent(getActivity(), BankCardNfcRreadActivity.class));
                break;
        }
    }

    /**
     * NfcAdapter.getDefaultAdapter returns null on devices without NFC, so the NFC entry is shown
     * only where an adapter exists.
     */
    private void initNfc() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
        if (nfcAdapter != null)
            nfcView.setVisibility(View.VISIBLE);
        else
            nfcView.setVisibility(View.GONE);
    }

    /**
     * Binds only when canConfirm passes. That call also refreshes the confirm button's state as a
     * side effect.
     */
    private void sendSms() {
        if (canConfirm()) {
            bindCard();
        }
    }

    /**
     * Reads all inputs on the UI thread, then sends the step-one bind request in the background
     * with the device's local IP. A non-null reply is taken as the new binding id.
     */
    private void bindCard() {
        final String sector = selectedBank.getSector();
        final String name = selectedBank.getName();
        final String type = cardType;
        final String cardNo = cardNoEdit.getText().toString();
        final String idName = nameWatcher2.getText().toString();
        final String idNo = idNoWatcher2.getText().toString();
        final String phone = phoneWatcher2.getText().toString();
        final String cvv2;
        final String validThru;
        if ("DR".equals(type)) {
            cvv2Edit.setText("");
            validThruText.setText("");
        }
        cvv2 = cvv2Edit.getText().toString();
        validThru = validThruText.getText().toString();
        appHelper.execute(new Runnable() {
            @Override
            public void run() {
                RemoteApiClient client = RemoteApiClient.getInstance();
                try {
                    String result = client.bindBankCardStep1(appHelper.checkSession(getContext()), sector, cardType,
                            cardNo, name, idName, idNo, "IC", phone, cvv2, validThru, null, AppExitHelper.getLocalIp());
                    if (result != null) {
                        bankBindId = result;
                        appHelper.showMessage("绑定成功");
                        // Saves the entered data in Account fields: phone goes to exchange, id
                        // number to currency, holder name to country, card number to region, card
                        // type to market. fillBankCard reads back the same mapping.
                        bankCard = new Account();
                        bankCard.setCode(result);
                        bankCard.setExchange(phone);
                        bankCard.setCurrency(idNo);
                        bankCard.setCountry(idName);
                        bankCard.setRegion(cardNo);
                        bankCard.setMarket(cardType);
                        bankCard.setSector(sector);
                        resultOk = true;
                        dismiss();
                    } else {
                        // A null reply or an exception goes through resetCountdown, which uses
                        // Handler message 0 to return the send button to its initial state.
                        resetCountdown();
                    }
                } catch (IOException | JSONException | ServiceException e) {
                    Log.e(getClass().toString(), "绑定银行卡1失败：", e);
                    resetCountdown();
                }
            }
        });
    }

    /**
     * Copies a stored card into the inputs, using the reverse of the field mapping in bindCard.
     * Market "CR" checks the credit radio and any other value checks debit. Checking a radio fires
     * the group listener, which sets cardType. selectedBank is rebuilt with just the name and
     * sector that confirm needs.
     */
    private void fillBankCard(Account bankCard) {
        if (bankCard != null) {
            bankNameText.setText(bankCard.getName());
            if ("CR".equals(bankCard.getMarket()))
                creditRadio.setChecked(true);
            else
                debitRadio.setChecked(true);
            cardNoEdit.setText(bankCard.getRegion());
            idNoWatcher2.setText(bankCard.getCurrency());
            nameWatcher2.setText(bankCard.getCountry());
            phoneWatcher2.setText(bankCard.getExchange());
            selectedBank = new Account();
            selectedBank.setName(bankCard.getName());
            selectedBank.setSector(bankCard.getSector());
        }
    }

    /**
     * Finds the views, attaches the click and text listeners, and creates the main-thread Handler.
     * Everything later in the dialog relies on the fields set up here.
     */
    private void initViews(View view) {
        bankCardLayout = view.findViewById(R.id.express_bank_card);
        bankNameText = view.findViewById(R.id.express_bank_card_name);
        cardNoEdit = view.findViewById(R.id.express_bank_card_no);
        creditLayout = view.findViewById(R.id.express_bank_card_cr);
        validThruText = view.findViewById(R.id.express_bank_card_valid_thru);
        cvv2Edit = view.findViewById(R.id.express_bank_card_cvv2);
        idNoWatcher2 = view.findViewById(R.id.express_bank_card_id_no);
        nameWatcher2 = view.findViewById(R.id.express_bank_card_id_name);
        phoneWatcher2 = view.findViewById(R.id.express_bank_card_phone);

        provinceArrays = new int[]{R.array.province_1,
                R.array.province_2,
                R.array.province_3,
                R.array.province_4,
                R.array.province_5,
                R.array.province_6,
                R.array.province_7,
                R.array.province_8,
                R.array.province_9,
                R.array.province_10,
                R.array.province_11,
                R.array.province_12,
                R.array.province_13,
                R.array.province_14,
                R.array.province_15,
                R.array.province_16,
                R.array.province_17,
                R.array.province_18,
                R.array.province_19,
                R.array.province_20,
                R.array.province_21,
                R.array.province_22,
                R.array.province_23,
                R.array.province_24,
                R.array.province_25,
                R.array.province_26,
                R.array.province_27,
                R.array.province_28,
                R.array.province_29,
                R.array.province_30,
                R.array.province_31,
                R.array.province_32,
                R.array.province_33,
                R.array.province_34
        };

        ArrayAdapter<String> provinceAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_trade, R.id.spinner_item_label, getActivity().getResources().getStringArray(R.array.province));
        provinceAdapter.setDropDownViewResource(R.layout.item_general_list);

        final RadioGroup radioGroup = view.findViewById(R.id.express_bank_card_type_layout);
        creditRadio = view.findViewById(R.id.express_bank_card_type_cr);
        debitRadio = view.findViewById(R.id.express_bank_card_type_dr);

        // Keeps cardType and the credit-only section (validity date and CVV2) in step with the
        // checked radio, then re-checks confirm, because credit adds required fields.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            final ValueAnimator animator = new ValueAnimator();
            // Row height of 40 units multiplied by the app scale factor.
            final int height = (int) (40 * appHelper.getScale());
            final ViewGroup.LayoutParams layoutParams = creditLayout.getLayoutParams();

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                switch (id) {
                    case R.id.express_bank_card_type_dr:
                        cardType = "DR";
                        creditLayout.setVisibility(View.GONE);
                        break;
                    case R.id.express_bank_card_type_cr:
                        cardType = "CR";
                        creditLayout.setVisibility(View.VISIBLE);
                        break;
                }
                canConfirm();
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        layoutParams.height = (int) animator.getAnimatedValue();
                        creditLayout.setLayoutParams(layoutParams);
                    }
                });

                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    // At animation end, the visible section and cardType are made to match
                    // whichever radio is checked.
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (creditRadio.isChecked())
                            cardType = "CR";
                        else if (debitRadio.isChecked()) {
                            creditLayout.setVisibility(View.GONE);
                            cardType = "DR";
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        });
        // The payment section of the shared layout is hidden in this dialog.
        LinearLayout payLayout = view.findViewById(R.id.capital_pay_layout);
        payLayout.setVisibility(View.GONE);

        smsWatcher2 = view.findViewById(R.id.express_sms);
        sendSmsButton = view.findViewById(R.id.express_sendsms);
        confirmButton = view.findViewById(R.id.capital_pay_bank_card_confirm);
        nfcView = view.findViewById(R.id.express_bank_card_nfc);
        nfcView.setOnClickListener(this);

        bankCardLayout.setOnClickListener(this);
        sendSmsButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        validThruText.setOnClickListener(this);

        cardNoWatcher2 = new EmptyTextWatcher();
        cvv2Watcher = new EmptyTextWatcher();
        idNoWatcher = new IdNoWatcher();
        nameWatcher = new EmptyTextWatcher();
        phoneWatcher = new EmptyTextWatcher();
        bankNameWatcher = new EmptyTextWatcher();
        smsWatcher = new EmptyTextWatcher();

        cardNoEdit.addTextChangedListener(cardNoWatcher2);
        cvv2Edit.addTextChangedListener(cvv2Watcher);
        idNoWatcher2.addTextChangedListener(idNoWatcher);
        nameWatcher2.addTextChangedListener(nameWatcher);
        phoneWatcher2.addTextChangedListener(phoneWatcher);
        bankNameText.addTextChangedListener(bankNameWatcher);
        smsWatcher2.addTextChangedListener(smsWatcher);

        // Both buttons start disabled until the watchers see valid input.
        sendSmsButton.setEnabled(false);
        confirmButton.setEnabled(false);

        bankList = new ArrayList<>();
        // A Handler built with no arguments binds to the current thread's looper. Since initViews
        // runs from onCreateView, that is the main thread, so its messages may touch views.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // When the countdown is zero or below, it is reset to 60 and the send
                        // button is restored and enabled. Otherwise the remaining seconds are
                        // shown and the button stays disabled.
                        if (countdown <= 0) {
                            if (countdownTask != null)
                                countdownTask.cancel(true);
                            countdown = 60;
                            sendSmsButton.setText("发送验证码");
                            sendSmsButton.setEnabled(true);
                        } else {
                            sendSmsButton.setText("重新发送(" + countdown + ")");
                            sendSmsButton.setEnabled(false);
                        }
                        break;
                    case 1:
                        // The field list is refilled in place. The adapter wraps this same list,
                        // so notifyDataSetChanged below shows the new entries without creating a
                        // new adapter.
                        bankList.clear();
                        bankList.addAll((List<Account>) msg.obj);
                        if (bankPopup == null) {
                            appHelper.hideProgress();
                            // If the fragment has already detached there is no Activity to build
                            // views with, so this message is dropped after hiding the progress
                            // indicator.
                            if (getActivity() == null) {
                                break;
                            }
                            bankListView = new ListView(getActivity());
                            bankAdapter = new BankNameAdapter(getActivity(), R.layout.item_bank_name, bankList);
                            bankListView.setAdapter(bankAdapter);
                            bankListView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_round_rect_pricing_border_blue));
                            bankListView.setSelector(getResources()
                                    .getDrawable(R.drawable.background_transparent));

                            // The popup matches the bank row's measured width and is 150 scaled
                            // units tall. It is built once and reused on later loads.
                            bankPopup = new BankListPopup(bankListView, bankCardLayout.getMeasuredWidth(),
                                    (int) (150 * appHelper.getScale()), true, bankNameText, bankList, new OnBankSelectedListener() {
                                @Override
                                public void onItemSelected(int position) {
                                    // The chosen bank's market decides the allowed card types.
                                    // "DR" allows only debit, "CR" only credit, and "Both" enables
                                    // both with debit preselected. Any other value leaves the
                                    // radios as they were.
                                    selectedBank = bankList.get(position);
                                    if ("DR".equals(selectedBank.getMarket())) {
                                        creditRadio.setEnabled(false);
                                        debitRadio.setEnabled(true);
                                        radioGroup.check(R.id.express_bank_card_type_dr);
                                    } else if ("CR".equals(selectedBank.getMarket())) {
                                        creditRadio.setEnabled(true);
                                        debitRadio.setEnabled(false);
                                        radioGroup.check(R.id.express_bank_card_type_cr);
                                    } else if ("Both".equals(selectedBank.getMarket())) {
                                        creditRadio.setEnabled(true);
                                        debitRadio.setEnabled(true);
                                        radioGroup.check(R.id.express_bank_card_type_dr);
                                    }
                                }
                            });
                            bankPopup.setTouchable(true);
                            bankPopup.setAnimationStyle(android.R.style.Animation_Toast);
                            bankPopup.setBackgroundDrawable(new ColorDrawable(0));
                        }
                        bankAdapter.notifyDataSetChanged();
                        appHelper.hideProgress();
                        bankPopup.showAsDropDown(bankCardLayout);
                        break;
                    // Message 7 closes the dialog.
                    case 7:
                        dismiss();
                        break;
                }
            }
        };

        initNfc();
    }

    /**
     * Enables and returns true only when all of these hold: bank, card number, id, name and phone
     * are non-empty; the countdown is at its resting 60; the card number has at least 16
     * characters; the id has exactly 18; and the phone passes isPhoneValid. Credit cards also need
     * a validity date and a CVV2. For example, a 15-digit card number disables the button.
     */
    private boolean canSendSms() {
        if (bankNameWatcher.empty || cardNoWatcher2.empty
                || idNoWatcher.empty || nameWatcher.empty || phoneWatcher.empty
                || countdown != 60 || cardNoEdit.getText().toString().length() < 16
                || idNoWatcher2.getText().toString().length() != 18 || !isPhoneValid()) {
            sendSmsButton.setEnabled(false);
            return false;
        } else if ("CR".equals(cardType) && ("".equals(validThruText.getText().toString()) || cvv2Watcher.empty)) {
            sendSmsButton.setEnabled(false);
            return false;
        } else {
            sendSmsButton.setEnabled(true);
            return true;
        }
    }

    /**
     * Applies the same field checks as canSendSms but ignores the countdown. It updates the
     * confirm button and returns whether binding may proceed.
     */
    private boolean canConfirm() {
        if (bankNameWatcher.empty || cardNoWatcher2.empty
                || idNoWatcher.empty || nameWatcher.empty || !isPhoneValid()
                || idNoWatcher2.getText().toString().length() != 18
                || cardNoEdit.getText().toString().length() < 16) {
            confirmButton.setEnabled(false);
            return false;
        } else if ("CR".equals(cardType) && ("".equals(validThruText.getText().toString()) || cvv2Watcher.empty)) {
            confirmButton.setEnabled(false);
            return false;
        } else {
            confirmButton.setEnabled(true);
            return true;
        }
    }

    /**
     * Forcing the countdown to 0 makes Handler message 0 take its reset branch on the main thread.
     * That is why background tasks may call this method.
     */
    private void resetCountdown() {
        countdown = 0;
        handler.sendEmptyMessage(0);
    }

    /**
     * Accepts exactly 11 digits, the first of which is 1. A 10-digit entry, or one with a leading
     * plus sign or spaces, fails.
     */
    private boolean isPhoneValid() {
        Pattern pattern = Pattern.compile("^[1][0-9]{10}$");
        Matcher matcher = pattern.matcher(phoneWatcher2.getText().toString());
        return matcher.matches();
    }

    /**
     * Called by the bank popup with the position of the clicked row in the shared bank list.
     */
    private interface OnBankSelectedListener {
        void onItemSelected(int position);
    }

    /**
     * Any String posted on the default EventBus while the fragment is registered replaces the card
     * number. POSTING mode delivers on the thread that posted the event.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEventMainThread(String result) {
        cardNoEdit.setText(result);
    }

    /**
     * Must be set before the dialog is dismissed for the result to be reported.
     */
    public void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    /**
     * Runs on every dismissal, whether cancelled or after a successful request. It reports
     * resultOk, then unregisters from EventBus to match the registration in onCreate.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (resultCallback != null) {
            resultCallback.onResult(resultOk);
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Receives true only if a bind or edit request succeeded before the dialog closed.
     */
    public interface ResultCallback {
        void onResult(boolean resultOk);
    }

    /**
     * Tracks whether its field is empty. After every edit it re-runs both validity checks, so the
     * buttons follow the input as the user types.
     */
    private class EmptyTextWatcher implements android.text.TextWatcher {
        /**
         * Starts true, matching the empty fields when the dialog opens.
         */
        private boolean empty = true;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if ("".equals(s.toString()))
                empty = true;
            else
                empty = false;
            canSendSms();
            canConfirm();
        }
    }

    /**
     * Behaves like EmptyTextWatcher, and in addition warns when the text reaches 18 characters and
     * IdCardValidator rejects it. Shorter entries are not checked.
     */
    private class IdNoWatcher implements android.text.TextWatcher {
        private boolean empty = true;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if ("".equals(s.toString()))
                empty = true;
            else
                empty = false;
            canSendSms();
            canConfirm();
            if (s.length() == 18 && !IdCardValidator.isValidIdCard(s.toString())) {
                appHelper.showMessage("身份证输入不合法");
            }
        }
    }

    /**
     * Builds bank-name rows from layoutRes and reuses recycled rows through a ViewHolder stored in
     * the view's tag.
     */
    private class BankNameAdapter extends ArrayAdapter<Account> {
        private List<Account> items;
        private int layoutRes;

        public BankNameAdapter(Context context, int resource, List<Account> items) {
            super(context, resource, items);
            this.items = items;
            layoutRes = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(layoutRes, null);
                viewHolder.label = convertView.findViewById(R.id.adapter_text);
                viewHolder.group = convertView.findViewById(R.id.adapter_view_group);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The first row gets the top-rounded background, the last row the bottom one, and all
            // others the middle one. With a single bank, position 0 matches first and gets the top
            // style.
            if (position == 0)
                viewHolder.group.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_pricing_up));
            else if (position == items.size() - 1)
                viewHolder.group.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_pricing_down));
            else
                viewHolder.group.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_pricing_mid));

            viewHolder.label.setText(items.get(position).getName());
            return convertView;
        }

        class ViewHolder {
            private TextView label;
            private LinearLayout group;
        }
    }

    /**
     * Clicking a row writes the bank name into textView, tells the listener the position, then
     * closes the popup. The name is set first, so the bank-name watcher already sees a non-empty
     * field when the listener changes the card type and the checks re-run.
     */
    private class BankListPopup extends PopupWindow {

        public BankListPopup(View contentView, int width, int height, boolean focusable,
                             final TextView textView, final List<Account> items,
                             final OnBankSelectedListener listener) {
            super(contentView, width, height, focusable);
            ((ListView) contentView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String tag = items.get(position).getName();
                    textView.setText(tag);
                    listener.onItemSelected(position);
                    dismiss();
                }
            });
        }
    }
}
