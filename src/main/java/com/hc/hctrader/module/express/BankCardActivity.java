/*
 * Collects bank card details and binds the card to the account in two server steps. The user picks
 * a bank from a popup list that loads on the first tap, chooses debit or credit (credit opens an
 * animated section for expiry month and CVV), fills in card, ID and phone fields, requests an SMS
 * code, then confirms. Every watched edit reruns checkSmsEnabled and checkConfirmEnabled, which
 * enable the two buttons from per-field empty flags, lengths, card type and countdown state.
 * Network calls run on appManager's executor, and results reach the UI through the handler as
 * message 0 (countdown tick), 1 (bank list loaded) or 7 (bound, so finish with result 4). Step 1
 * stores bindToken, and step 2 sends it back with the SMS code.
 */
package com.hc.hctrader.module.express;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.hc.hctrader.BaseActivity;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.api.RemoteApiClient;
import com.lk.api.ServiceException;
import com.lk.model.Account;
import com.lk.base.quote.ConnectionManager;
import com.lk.jgjtrader.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONException;

/**
 * The activity is its own click listener; onClick dispatches on view id for the back icon, the
 * bank row, the expiry field and the send and confirm buttons.
 */
public class BankCardActivity extends BaseActivity implements View.OnClickListener {

    private TextView bankNameText;
    private EditText cardNoEdit;
    private EditText idNameEdit;
    private EditText idNoEdit;
    private EditText cvvEdit;
    private EditText phoneEdit;
    private EditText smsEdit;
    private Button confirmButton;
    private Button sendSmsButton;
    private ListView bankListView;
    private RadioButton creditRadio;

    /**
     * Passed unchanged as the last token argument of both bind steps.
     */
    private String requestToken;
    private String bindToken; // 绑定阶段1接口返回数据，阶段2需要用
    /**
     * Null until the first card-type animation ends, then "CR" or "DR". The radio listener
     * compares it with the new choice to decide whether to animate, and both enable checks require
     * expiry and CVV only when it is "CR".
     */
    private String cardType;
    /**
     * Province names in spinner order; position i pairs with provinceRes[i] in onCreate.
     */
    private String[] provinces;
    /**
     * City names of the currently selected province, replaced on every province change.
     */
    private String[] cities;

    private PopupWindow bankPopup;
    private LinearLayout cardLayout;
    private LinearLayout creditLayout;
    private DatePickerDialog validThruDialog;
    private TextView validThruText;
    private Spinner provinceSpinner;
    private Spinner citySpinner;

    /**
     * One list instance shared by the adapter, the popup's row click listener and the pick
     * callback. While it is empty, a tap on the bank row fetches it from the server.
     */
    private List<Account> bankList;
    private ArrayAdapter<Account> bankAdapter;
    /**
     * Set by the pick callback. Its market decides which card-type radios are enabled, and its
     * sector and name are sent in step 1.
     */
    private Account selectedBank;

    /**
     * Each watcher only tracks whether its own field is empty, and the enable checks read those
     * flags directly.
     */
    private InputWatcher cardNoWatcher;
    private InputWatcher idNoWatcher;
    private InputWatcher idNameWatcher;
    private InputWatcher phoneWatcher;
    private InputWatcher cvvWatcher;
    /**
     * Watches the bank name TextView, which changes only when a bank is picked in the popup.
     */
    private InputWatcher nameWatcher;
    private InputWatcher smsWatcher;
    private RadioButton debitRadio;

    /**
     * Background tasks post here so that button, popup and finish calls happen on the UI thread.
     */
    private Handler handler;
    private ScheduledFuture countdownTask;
    /**
     * 60 means idle and lets checkSmsEnabled enable sending. Any other value means a countdown is
     * running or a reset to 0 is waiting for the handler.
     */
    private int countdownSeconds = 60;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_bankcard);

        cardLayout = (LinearLayout) findViewById(R.id.express_bank_card);
        bankNameText = (TextView) findViewById(R.id.express_bank_card_name);
        cardNoEdit = (EditText) findViewById(R.id.express_bank_card_no);
        creditLayout = (LinearLayout) findViewById(R.id.express_bank_card_cr);
        validThruText = (TextView) findViewById(R.id.express_bank_card_valid_thru);
        cvvEdit = (EditText) findViewById(R.id.express_bank_card_cvv2);
        idNoEdit = (EditText) findViewById(R.id.express_bank_card_id_no);
        idNameEdit = (EditText) findViewById(R.id.express_bank_card_id_name);
        phoneEdit = (EditText) findViewById(R.id.express_bank_card_phone);

        // The province spinner and provinceRes must list provinces in the same order and count
        // (34), because the selected position indexes provinceRes directly.
        provinces = getResources().getStringArray(R.array.province);
        ArrayAdapter<String> provinceAdapter = new ArrayAdapter<>(BankCardActivity.this, R.layout.spinner_trade, R.id.spinner_item_label,
                getResources().getStringArray(R.array.province));
        provinceAdapter.setDropDownViewResource(R.layout.item_general_list);
        provinceSpinner = (Spinner) findViewById(R.id.spinner_province);
        provinceSpinner.setAdapter(provinceAdapter);
        citySpinner = (Spinner) findViewById(R.id.spinner_city);
        // City array resources, one per province, indexed by province spinner position.
        final int[] provinceRes = new int[]{R.array.province_1, R.array.province_2, R.array.province_3, R.array.province_4,
                R.array.province_5, R.array.province_6, R.array.province_7, R.array.province_8, R.array.province_9,
                R.array.province_10, R.array.province_11, R.array.province_12, R.array.province_13, R.array.province_14,
                R.array.province_15, R.array.province_16, R.array.province_17, R.array.province_18, R.array.province_19,
                R.array.province_20, R.array.province_21, R.array.province_22, R.array.province_23, R.array.province_24,
                R.array.province_25, R.array.province_26, R.array.province_27, R.array.province_28, R.array.province_29,
                R.array.province_30, R.array.province_31, R.array.province_32, R.array.province_33, R.array.province_34};
        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Builds a fresh city adapter for each province selection, so the city spinner
                // always lists the chosen province's cities.
                cities = getResources().getStringArray(provinceRes[position]);
                ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(BankCardActivity.this, R.layout.spinner_trade, R.id.spinner_item_label,
                        getResources().getStringArray(provinceRes[position]));
                cityAdapter.setDropDownViewResource(R.layout.item_general_list);
                citySpinner.setAdapter(cityAdapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.express_bank_card_type_layout);
        creditRadio = (RadioButton) findViewById(R.id.express_bank_card_type_cr);
        debitRadio = (RadioButton) findViewById(R.id.express_bank_card_type_dr);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            ValueAnimator animator = new ValueAnimator();
            // Expanded height of the credit section: 50 times the screen scale, for example 100 px
            // at scale 2.
            int fullHeight = (int) (50 * appManager.getScale());
            // The credit layout's params are fetched once and reused, and each animation frame
            // writes a new height into them.
            ViewGroup.LayoutParams layoutParams = creditLayout.getLayoutParams();

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.express_bank_card_type_dr:
                        // Collapses only when leaving credit or on the first choice. Rechecking
                        // debit while cardType is already "DR" starts no animation.
                        if ("CR".equals(cardType) || cardType == null) {
                            animator = ValueAnimator.ofInt(fullHeight, 0);
                            animator.start();
                        }
                        break;
                    case R.id.express_bank_card_type_cr:
                        if ("DR".equals(cardType) || cardType == null) {
                            // Made visible before growing from 0 so the expansion can be seen. It
                            // is hidden again only when a collapse ends.
                            creditLayout.setVisibility(View.VISIBLE);
                            animator = ValueAnimator.ofInt(0, fullHeight);
                            animator.start();
                        }
                        break;
                }

                // Copies each animated value into the layout height. At scale 2 the credit section
                // grows 0 → 100 px or shrinks 100 → 0.
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator value) {
                        layoutParams.height = (Integer) value.getAnimatedValue();
                        creditLayout.setLayoutParams(layoutParams);
                    }
                });
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Reads whichever radio is checked when the animation ends, so cardType
                        // follows the final choice. Both buttons are then rechecked, since credit
                        // cards also need expiry and CVV.
                        if (creditRadio.isChecked()) {
                            cardType = "CR";
                        } else if (debitRadio.isChecked()) {
                            creditLayout.setVisibility(View.GONE);
                            cardType = "DR";
                        }
                        checkSmsEnabled();
                        checkConfirmEnabled();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            }
        });

        smsEdit = (EditText) findViewById(R.id.express_sms);
        sendSmsButton = (Button) findViewById(R.id.express_sendsms);
        confirmButton = (Button) findViewById(R.id.capital_pay_bank_card_confirm);

        cardLayout.setOnClickListener(this);
        sendSmsButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        validThruText.setOnClickListener(this);

        // Watchers start with empty = true, so both buttons stay off until every watched field has
        // had text typed or set into it.
        cardNoWatcher = new InputWatcher();
        cvvWatcher = new InputWatcher();
        idNoWatcher = new InputWatcher();
        idNameWatcher = new InputWatcher();
        phoneWatcher = new InputWatcher();
        nameWatcher = new InputWatcher();
        smsWatcher = new InputWatcher();
        cardNoEdit.addTextChangedListener(cardNoWatcher);
        cvvEdit.addTextChangedListener(cvvWatcher);
        idNoEdit.addTextChangedListener(idNoWatcher);
        idNameEdit.addTextChangedListener(idNameWatcher);
        phoneEdit.addTextChangedListener(phoneWatcher);
        bankNameText.addTextChangedListener(nameWatcher);
        smsEdit.addTextChangedListener(smsWatcher);

        // Both buttons start disabled. Only the check methods enable them afterwards.
        sendSmsButton.setEnabled(false);
        confirmButton.setEnabled(false);

        bankList = new ArrayList<>();
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case 0:
                        // 倒计时刷新发送按钮
                        if (countdownSeconds <= 0) {
                            // Reaching 0, by counting down or through resetCountdown, stops the
                            // repeating task and restores 60, which checkSmsEnabled treats as
                            // idle. The send button is re-enabled here.
                            if (countdownTask != null) {
                                countdownTask.cancel(true);
                            }
                            countdownSeconds = 60;
                            sendSmsButton.setText("发送验证码");
                            sendSmsButton.setEnabled(true);
                            break;
                        }
                        // Ticks that arrive after the task is cancelled or missing are ignored, so
                        // a late tick cannot relabel the button.
                        if (countdownTask == null || countdownTask.isCancelled()) {
                            break;
                        }
                        // Shows the value before decrementing it. Ticks show 60, 59, … 1, and the
                        // tick after 1 resets, so the button comes back about 61 s after sending.
                        sendSmsButton.setText("重新发送(" + countdownSeconds + ")");
                        sendSmsButton.setEnabled(false);
                        countdownSeconds--;
                        break;
                    case 1:
                        // The popup and its adapter are built only on the first load; later loads
                        // refill the list and show the existing popup. bankList is the same instance the adapter
                        // and the item-pick callback read, so it is cleared and refilled in place.
                        bankList.clear();
                        bankList.addAll((List<Account>) message.obj);
                        if (bankPopup == null) {
                            // Hides the progress shown by onClick before the popup is built; it is
                            // hidden again below for later loads.
                            appManager.hideProgress();

                            bankListView = new ListView(BankCardActivity.this);
                            bankAdapter = new BankAdapter(BankCardActivity.this, R.layout.item_bank_name, bankList);
                            bankListView.setAdapter(bankAdapter);
                            bankListView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_round_rect_pricing_border_blue));
                            bankListView.setSelector(getResources().getDrawable(R.drawable.background_transparent));

                            // The popup is as wide as the bank row and 150 scaled units tall.
                            // Picking a row fills bankNameText and then calls the pick callback.
                            bankPopup = new BankPopupWindow(bankListView, cardLayout.getMeasuredWidth(),
                                    (int) (150 * appManager.getScale()), true, bankNameText, bankList,
                                    new OnItemPickListener() {
                                        @Override
                                        public void onItemPicked(int position) {
                                            selectedBank = bankList.get(position);
                                            // The bank's market decides the allowed card types:
                                            // "DR" allows only debit, "CR" only credit, and "Both"
                                            // enables both with debit checked by default. Checking
                                            // a radio sets off the animation listener, which sets
                                            // cardType.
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
                            bankPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        }
                        // Refreshes the adapter after the in-place refill, so reloads show the new
                        // banks.
                        bankAdapter.notifyDataSetChanged();
                        appManager.hideProgress();
                        // Opens the list directly under the bank row.
                        bankPopup.showAsDropDown(cardLayout);
                        break;
                    case 7:
                        // Sent only after bind step 2 succeeds. It returns result code 4 to the
                        // caller and closes the screen.
                        setResult(4);
                        finish();
                        break;
                }
            }
        };
    }

    @Override
    protected void initPage() {
        // Replaces the action bar with a custom view that has a back icon, wired to onClick, and a
        // fixed title.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_about);
        ((ImageView) findViewById(R.id.actionbar_settlement_back)).setOnClickListener(this);
        ((TextView) findViewById(R.id.actionbar_query_title_text)).setText("绑定银行卡");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actionbar_settlement_back:
                finish();
                break;
            case R.id.express_bank_card:
                // The first tap, while the list is empty, loads banks on the executor. A non-null
                // result goes to the handler as message 1, and a null result or any exception only
                // hides the progress. Later taps reopen the existing popup.
                if (bankList.size() == 0) {
                    appManager.showProgress("正在获取银行列表...", BankCardActivity.this);
                    appManager.execute(new Runnable() {
                        @Override
                        public void run() {
                            RemoteApiClient apiClient = RemoteApiClient.getInstance();
                            try {
                                // The result is held in a local that shadows the field. The field
                                // itself is refilled only by the handler.
                                List<Account> bankList = apiClient.getBankList(appManager.checkSession(BankCardActivity.this));
                                if (bankList != null) {
                                    Message message = new Message();
                                    message.what = 1;
                                    message.obj = bankList;
                                    handler.sendMessage(message);
                                } else {
                                    appManager.hideProgress();
                                }
                            } catch (Exception e) {
                                Log.e(getClass().toString(), "获取银行卡列表失败：", e);
                                appManager.hideProgress();
                            }
                        }
                    });
                } else {
                    bankPopup.showAsDropDown(cardLayout);
                }
                break;
            case R.id.express_bank_card_valid_thru:
                Calendar calendar = Calendar.getInstance();
                // The dialog opens on today's date. Year, month and day are read before the
                // calendar is reused for the limits below.
                final int year = calendar.get(Calendar.YEAR);
                final int month = calendar.get(Calendar.MONTH);
                final int day = calendar.get(Calendar.DAY_OF_MONTH);
                validThruDialog = new DatePickerDialog(BankCardActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                // Only year and month are kept. The day is set to 1 first so that
                                // a month change cannot roll over: if today is the 31st, switching
                                // to a 30-day month would otherwise move into the next month.
                                SimpleDateFormat format = TradeTextFormat.monthYearFormat();

                                Date date = new Date();
                                date.setDate(1);
                                // java.util.Date counts years from 1900, so a picked year of 2030
                                // is stored as 130. The month is 0-based in both DatePicker and
                                // Date.
                                date.setYear(year - 1900);
                                date.setMonth(month);

                                validThruText.setText(format.format(date));
                            }
                        }, year, month, day);
                // The selectable range runs from five years before today to twenty years after it,
                // both measured from the same day and month.
                calendar.set(year + 20, month, day);
                validThruDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
                calendar.set(year - 5, month, day);
                validThruDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
                TextView tv = new TextView(BankCardActivity.this);
                tv.setText("选择有效期(年/月)");
                tv.setPadding((int) (15 * appManager.getScale()), (int) (10 * appManager.getScale()), 0, (int) (10 * appManager.getScale()));
                validThruDialog.setCustomTitle(tv);
                validThruDialog.setCancelable(true);
                validThruDialog.show();
                // 隐藏日期选择器中的“日”列，只选年月
                int key = validThruDialog.getContext().getResources().getIdentifier("android:id/day", null, null);
                View dayOfMonth = validThruDialog.findViewById(key);
                // Looks up the platform's day view by name. If the picker has no such view, the
                // lookup yields nothing and the day column simply stays visible.
                if (dayOfMonth != null) {
                    dayOfMonth.setVisibility(View.GONE);
                }
                break;
            case R.id.express_sendsms:
                // Bank sector and name come from the last pick and are sent with the typed fields.
                final String sector = selectedBank.getSector();
                final String bankName = selectedBank.getName();

                final String cardNo = cardNoEdit.getText().toString();
                final String name = idNameEdit.getText().toString();
                final String idNo = idNoEdit.getText().toString();
                final String phone = phoneEdit.getText().toString();
                // For debit cards, expiry and CVV are cleared before they are read, so step 1
                // receives empty strings for them.
                if ("DR".equals(cardType)) {
                    cvvEdit.setText("");
                    validThruText.setText("");
                }
                final String cvv = cvvEdit.getText().toString();
                final String validThru = validThruText.getText().toString();

                // checkSmsEnabled validates the fields again and sets the button state. The
                // countdown starts before the request, which keeps sending disabled while step 1
                // is in flight.
                if (checkSmsEnabled()) {
                    sendSmsButton.setEnabled(false);
                    startCountdown();
                    appManager.execute(new Runnable() {
                        @Override
                        public void run() {
                            RemoteApiClient apiClient = RemoteApiClient.getInstance();
                            try {
                                String bindToken = apiClient.bindBankCardStep1(appManager.checkSession(BankCardActivity.this), sector, cardType,
                                        cardNo, bankName, name, idNo, "IC", phone, cvv, validThru, requestToken,
                                        ConnectionManager.getInstance().getSession().getBranch());
                                // A non-null token is kept for step 2. A null result or an
                                // exception calls resetCountdown, so the send button comes back at
                                // once for another try.
                                if (bindToken != null) {
                                    BankCardActivity.this.bindToken = bindToken;
                                } else {
                                    resetCountdown();
                                }
                            } catch (IOException | JSONException | ServiceException e) {
                                Log.e(getClass().toString(), "绑定银行卡1失败：", e);
                                resetCountdown();
                            }
                        }
                    });
                }
                break;
            case R.id.capital_pay_bank_card_confirm:
                // Concatenating with "" turns the Editable into a String snapshot before the
                // background task runs.
                final String sms = "" + smsEdit.getText();
                appManager.execute(new Runnable() {
                    @Override
                    public void run() {
                        RemoteApiClient apiClient = RemoteApiClient.getInstance();
                        try {
                            // Uses the token saved by step 1. A null response resets the countdown
                            // so a new code can be requested. Exceptions are logged and reset it too.
                            if (apiClient.bindBankCardStep2(appManager.checkSession(BankCardActivity.this), bindToken, sms, requestToken) != null) {
                                appManager.showMessage("绑定成功");
                                // The success text goes through appManager, and finishing is
                                // posted as message 7 so it happens on the UI thread.
                                handler.sendEmptyMessage(7);
                            } else {
                                resetCountdown();
                            }
                        } catch (IOException | JSONException | ServiceException e) {
                            Log.e(getClass().toString(), "绑定银行卡2出错", e);
                            resetCountdown();
                        }
                    }
                });
                break;
        }
    }

    /**
     * Mirrors one field's emptiness into its flag and reruns both enable checks after every
     * change.
     */
    private class InputWatcher implements TextWatcher {
        private boolean empty = true;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Only an exact empty string counts as empty; text made only of spaces counts as
            // filled.
            if ("".equals(editable.toString())) {
                empty = true;
            } else {
                empty = false;
            }
            checkSmsEnabled();
            checkConfirmEnabled();
        }
    }

    /**
     * Returns whether sending is allowed and sets the button to match. It needs a picked bank,
     * card number of at least 16 characters, an ID of exactly 18, a phone of exactly 11, and an
     * idle countdown (60). For example, a 15-digit card number keeps the button off, while 19
     * digits pass.
     */
    private boolean checkSmsEnabled() {
        if (nameWatcher.empty || cardNoWatcher.empty || idNoWatcher.empty || idNameWatcher.empty || phoneWatcher.empty
                || countdownSeconds != 60 || cardNoEdit.getText().toString().length() < 16 || idNoEdit.getText().toString().length() != 18
                || phoneEdit.getText().toString().length() != 11) {
            sendSmsButton.setEnabled(false);
            return false;
        } else {
            // Credit cards also need a chosen expiry month and a non-empty CVV. When cardType is
            // null or "DR", these fields are not checked.
            if ("CR".equals(cardType) && ("".equals(validThruText.getText().toString()) || cvvWatcher.empty)) {
                sendSmsButton.setEnabled(false);
                return false;
            } else {
                sendSmsButton.setEnabled(true);
                return true;
            }
        }
    }

    /**
     * Unlike the send check, confirmation ignores lengths and the countdown. Every watched field
     * including the SMS code must be non-empty, plus the credit extras when cardType is "CR".
     */
    private boolean checkConfirmEnabled() {
        if (nameWatcher.empty || cardNoWatcher.empty || idNoWatcher.empty || idNameWatcher.empty || phoneWatcher.empty
                || smsWatcher.empty) {
            confirmButton.setEnabled(false);
            return false;
        } else {
            if ("CR".equals(cardType) && ("".equals(validThruText.getText().toString()) || cvvWatcher.empty)) {
                confirmButton.setEnabled(false);
                return false;
            } else {
                confirmButton.setEnabled(true);
                return true;
            }
        }
    }

    /**
     * Restarts the resend countdown: it ticks once a second after a 1 s delay, posting message 0,
     * which the handler shows and then decrements. countdownSeconds stays below 60 until the handler resets it, so
     * checkSmsEnabled keeps the send button off while counting.
     */
    private void startCountdown() {
        countdownSeconds = 60;
        // Cancels any previous ticker so that two tasks never decrement the same counter.
        if (countdownTask != null) {
            countdownTask.cancel(true);
        }
        countdownTask = appManager.scheduleRepeating(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        }, 1000, 1000);
    }

    private void resetCountdown() {
        // Touches no views itself. The handler's message 0 sees 0, stops the ticker, restores 60
        // and re-enables sending on the UI thread, so this is usable from worker threads.
        countdownSeconds = 0;
        handler.sendEmptyMessage(0);
    }

    /**
     * Popup for the bank list. A row click writes the bank's name into the given text view,
     * reports the position, then closes the popup.
     */
    private class BankPopupWindow extends PopupWindow {

        public BankPopupWindow(View contentView, int width, int height, boolean focusable, final TextView textView,
                               final List<Account> bankList, final OnItemPickListener onItemPickListener) {
            super(contentView, width, height, focusable);
            ((ListView) contentView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // Setting the name fires nameWatcher, so both buttons are rechecked before the
                    // pick callback runs.
                    textView.setText(bankList.get(position).getName());
                    onItemPickListener.onItemPicked(position);
                    dismiss();
                }
            });
        }
    }

    /**
     * Binds bank names into recycled rows, keeping each row's views in a ViewHolder stored as the
     * view tag.
     */
    private class BankAdapter extends ArrayAdapter<Account> {

        private int itemLayoutRes;
        private List<Account> bankList;

        public BankAdapter(Context context, int resource, List<Account> objects) {
            super(context, resource, objects);
            bankList = objects;
            itemLayoutRes = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated without a parent. The holder is attached as the tag so recycled rows
                // skip the findViewById lookups.
                convertView = LayoutInflater.from(getContext()).inflate(itemLayoutRes, null);
                holder.bankNameText = (TextView) convertView.findViewById(R.id.adapter_text);
                holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.adapter_view_group);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 为选择列表设置背景
            if (position == 0) {
                holder.itemLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_pricing_up));
            } else if (position == bankList.size() - 1) {
                holder.itemLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_pricing_down));
            } else {
                holder.itemLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_pricing_mid));
            }

            // Reads the name from the same list the adapter was built on, which the handler
            // refills in place.
            holder.bankNameText.setText(bankList.get(position).getName());
            return convertView;
        }

        class ViewHolder {
            private TextView bankNameText;
            private LinearLayout itemLayout;
        }
    }

    /**
     * Reports the index of the picked row in the shared bankList.
     */
    private interface OnItemPickListener {
        void onItemPicked(int position);
    }
}
