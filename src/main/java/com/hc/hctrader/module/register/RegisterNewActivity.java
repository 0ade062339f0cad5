/*
 * Runs a two-step registration screen. The user picks the firm tab (account type 1) or the simu
 * tab (type 0) and enters a phone number. Once a verification-code request succeeds, the phone
 * panel gives way to a detail panel with the code, name, gender, avatar and, for firm accounts, an
 * invitation code. The step field (0 phone, 1 details) and accountType, which switchMode sets,
 * decide back navigation, nickname rules and which fields confirm needs. Network calls run through
 * session.execute and post their UI work back through handler, while an SMS receiver and QR
 * decoding fill the code fields automatically.
 */
package com.hc.hctrader.module.register;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.custom.CaptureActivity;
import com.google.zxing.qrcode.QRCodeReader;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.custom.DialogHelper;
import com.hc.hctrader.module.general.Callback;
import com.hc.hctrader.module.general.ImageSelectDialogFragment;
import com.hc.hctrader.module.general.RiskAgreementDialog;
import com.hc.hctrader.util.ClickThrottle;
import com.hc.hctrader.util.ViewUtils;
import com.lk.api.RemoteApiClient;
import com.lk.model.Endpoint;
import com.lk.model.Response;
import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterNewActivity extends FragmentActivity implements View.OnClickListener, DialogInterface.OnClickListener, ImageSelectDialogFragment.ImageSelectListener {
    private AppSettings session;
    private Handler handler;

    private Button nextButton;

    private RadioButton firmRadio;
    private RadioButton simuRadio;
    /**
     * Tab the cursor sits under, 0 for firm and 1 for simu; animateTab reads it as the start
     * position before overwriting it.
     */
    private int tabIndex;
    private View cursorView;
    private int screenWidth;
    /**
     * 0 while the phone panel shows, 1 once switchMode has revealed the detail panel; back
     * handling branches on it.
     */
    private int step;

    private EditText validationCodeEdit;
    private EditText userNameEdit;
    private RadioButton maleRadio;
    private EditText invitationCodeEdit;
    private Button confirmButton;

    private LinearLayout invitationLayout;
    private TextView realNameDesc;
    /**
     * Set only by switchMode: 1 for firm, 0 for simu. It selects the nickname pattern and whether
     * an invitation code is required.
     */
    private int accountType;

    private Button sendCodeButton;
    /**
     * Seconds left before the send-code button is enabled again; the tick runnable decrements it,
     * and a failed send or a return to the phone step rewrites it to shorten the wait.
     */
    private int countdown;

    private LinearLayout phoneLayout, detailLayout;
    private EditText phoneEdit;
    private SmsReceiver smsReceiver;
    private Button scanButton;
    /**
     * Avatar tiles cut from one sprite image; avatarIndex indexes this list and register sends
     * that index.
     */
    private ArrayList<Bitmap> headerBitmaps;
    /**
     * Starts at 1, so the second tile is the default avatar.
     */
    private int avatarIndex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removing the title must happen before setContentView, or requestWindowFeature throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_register_new);
        session = AppSettings.getInstance();
        handler = new Handler();
        initViews();
        // The receiver stays registered for the activity's lifetime and is unregistered in
        // onDestroy.
        registerSmsReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (smsReceiver != null) {
            this.unregisterReceiver(smsReceiver);
        }
        smsReceiver = null;
        ViewUtils.recycleAll(headerBitmaps);
    }

    protected void initViews() {
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        cursorView = findViewById(R.id.view_cursor);

        ViewGroup.LayoutParams params = cursorView.getLayoutParams();
        // The cursor is half the screen wide so it covers one of the two tabs, e.g. 540 pixels on
        // a 1080-pixel screen.
        params.width = screenWidth / 2;
        cursorView.setLayoutParams(params);

        firmRadio = (RadioButton) findViewById(R.id.firm);
        firmRadio.setOnClickListener(this);
        simuRadio = (RadioButton) findViewById(R.id.simu);
        simuRadio.setOnClickListener(this);

        Intent intent = this.getIntent();
        // A missing or zero TYPE extra selects the simu tab; any other value selects firm.
        short type = intent.getShortExtra("com.hc.hctrader.util.XTraderConstants.TYPE", (short) 0);
        if (type == 0) {
            animateTab(1);
            simuRadio.setChecked(true);
        } else {
            animateTab(0);
            firmRadio.setChecked(true);
        }

        phoneEdit = (EditText) findViewById(R.id.edit_phone);
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Under 11 characters Next is disabled silently; from 11 on checkPhone runs, so a
                // wrong or overlong number also shows its error message.
                if (s.toString().length() < 11) {
                    nextButton.setEnabled(false);
                } else if (checkPhone()) {
                    nextButton.setEnabled(true);
                } else {
                    nextButton.setEnabled(false);
                }
            }
        });
        validationCodeEdit = (EditText) findViewById(R.id.edit_validation_code);
        nextButton = (Button) findViewById(R.id.btn_next);
        // Next starts disabled until the watcher sees a valid number.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(this);

        phoneLayout = (LinearLayout) this.findViewById(R.id.layout_register_phone);
        detailLayout = (LinearLayout) this.findViewById(R.id.layout_register_detail);
        sendCodeButton = (Button) this.findViewById(R.id.btn_send_validation_code);
        sendCodeButton.setOnClickListener(this);

        maleRadio = (RadioButton) findViewById(R.id.radiobtn_male);
        maleRadio.setChecked(true);
        userNameEdit = (EditText) findViewById(R.id.edit_user_name);
        realNameDesc = (TextView) findViewById(R.id.tv_real_name_des);

        ImageView iv = (ImageView) findViewById(R.id.ic_header);
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_head_portrait);
        headerBitmaps = ViewUtils.splitBitmap(b, 8, 3);
        iv.setImageBitmap(headerBitmaps.get(avatarIndex));
        iv.setOnClickListener(this);
        // The whole sprite is recycled right after splitting; only the tiles in headerBitmaps are
        // used from here on.
        b.recycle();

        invitationCodeEdit = (EditText) findViewById(R.id.edit_invitation_code);
        scanButton = (Button) findViewById(R.id.btn_scan_invitation_code);
        scanButton.setOnClickListener(this);
        invitationLayout = (LinearLayout) findViewById(R.id.layout_invitation_code);
        confirmButton = (Button) findViewById(R.id.btn_register_confirm);
        confirmButton.setOnClickListener(this);
        // One watcher instance per field, each re-evaluating the confirm button whenever any of
        // the three fields changes.
        validationCodeEdit.addTextChangedListener(new ConfirmStateWatcher());
        userNameEdit.addTextChangedListener(new ConfirmStateWatcher());
        invitationCodeEdit.addTextChangedListener(new ConfirmStateWatcher());

        ImageView back = (ImageView) this.findViewById(R.id.img_back);
        back.setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On the detail step Back returns to the phone step and consumes the key; on the phone
            // step it finishes the activity.
            if (step == 1) {
                backToPhoneStep();
                return true;
            }
            this.finish();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ic_header:
            // ClickThrottle keeps a quick double tap from opening the avatar picker twice.
            if (!ClickThrottle.isDoubleTap()) {
                ImageSelectDialogFragment fragment = new ImageSelectDialogFragment();
                Bundle args = new Bundle();
                // The picker gets the whole tile list and reports the chosen index back through
                // onImageSelected.
                args.putSerializable("data", headerBitmaps);
                fragment.setArguments(args);
                fragment.setOnImageSelectListener(this);
                fragment.show(getSupportFragmentManager(), "");
            }
            break;
        // Tab clicks only move the cursor; the checked radio is read later to pick the account
        // type.
        case R.id.simu:
            animateTab(1);
            break;
        case R.id.firm:
            animateTab(0);
            break;
        case R.id.img_back:
            if (step == 1) {
                backToPhoneStep();
            } else {
                this.finish();
            }
            break;
        case R.id.btn_next:
            if (checkPhone()) {
                onNextStep();
            }
            break;
        case R.id.btn_send_validation_code:
            // Resending uses the currently checked tab and passes switchMode false, so the visible
            // panel does not change.
            if (firmRadio.isChecked()) {
                requestValidationCode((short) 1, false);
            } else {
                requestValidationCode((short) 0, false);
            }
            break;
        case R.id.btn_scan_invitation_code: {
            onScanInvitationCode(v);
            break;
        }
        case R.id.btn_register_confirm:
            // The checks short-circuit, so only the first failing one shows its message; the
            // invitation code is checked only when accountType is not 0.
            if (checkValidationCode() && checkNickname() && (accountType == 0 || checkInvitationCode())) {
                register();
            }
            break;
        }
    }

    private void register() {
        // The register call runs on session's executor; its result is handed to the main thread
        // through handler.
        session.showProgress("正在注册...", this);
        session.execute(new Runnable() {
            @Override
            public void run() {
                String nickName = userNameEdit.getText().toString();
                String invitationCode = invitationCodeEdit.getText().toString();
                // Long.parseLong relies on the phone field still holding the 11 digits validated
                // before the detail step.
                final Response r = RemoteApiClient.getInstance().register(Long.parseLong(phoneEdit.getText().toString()), nickName, validationCodeEdit.getText().toString(),
                        invitationCode, maleRadio.isChecked(), avatarIndex);
                session.hideProgress();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (r.isSuccess()) {
                            DialogHelper.showMessageDialog(RegisterNewActivity.this, "注册成功", "账号密码稍后会以短信的方式发送到您的注册手机上，请注意查收。", new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // On success the response data is an Endpoint whose port is
                                    // overwritten with the account type (1 firm, 0 simu) and
                                    // returned as register_success with RESULT_OK. Without an
                                    // endpoint the activity still finishes, but with no result
                                    // set.
                                    Endpoint endpoint = (Endpoint) r.getData();
                                    if (endpoint != null) {
                                        endpoint.setPort(firmRadio.isChecked() ? (short) 1 : (short) 0);
                                        Intent data = new Intent();
                                        Bundle b = new Bundle();
                                        b.putSerializable("register_success", endpoint);
                                        data.putExtras(b);
                                        setResult(Activity.RESULT_OK, data);
                                    }
                                    finish();
                                }
                            });
                        } else {
                            // On failure the server's message is shown and the form stays as
                            // filled in.
                            DialogHelper.showMessageDialog(RegisterNewActivity.this, "注册失败", r.getMessage(), null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Called on entering the detail step so values from an earlier pass do not carry over;
     * clearing also makes ConfirmStateWatcher disable confirm.
     */
    private void clearInputs() {
        validationCodeEdit.setText("");
        userNameEdit.setText("");
        invitationCodeEdit.setText("");
    }

    private void registerSmsReceiver() {
        if (smsReceiver == null)
            smsReceiver = new SmsReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Listens for incoming SMS broadcasts; SmsReceiver pulls a verification code out of them.
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(smsReceiver, intentFilter);
    }

    private boolean checkValidationCode() {
        // Accepts exactly six digits.
        return validateField(validationCodeEdit, "\\d{6}", "请输入验证码!", "请输入6位数字验证码!");
    }

    private boolean checkNickname() {
        return validateField(userNameEdit, nicknamePattern(), "请输入昵称", "昵称只能是数字或字母或者汉字极其组合,长度大于0小于等于10.");
    }

    private String nicknamePattern() {
        // Firm accounts accept 1 to 10 characters from a CJK ideograph range only; simu accounts
        // also allow digits and word characters. For example "abc12" passes for simu but fails for
        // firm.
        return accountType == 1 ? "[一-龥]{1,10}" : "[\\d\\w[一-龥]]{1,10}";
    }

    private boolean checkInvitationCode() {
        // Only emptiness is checked here; any non-empty text is accepted.
        boolean result = !isEmpty(invitationCodeEdit);
        if (!result) {
            AppSettings.getInstance().showMessage("实盘注册需要填写邀请码!");
        }
        return result;
    }

    /**
     * 扫描二维码获取邀请码
     */
    private void onScanInvitationCode(View v) {
        // The scan button stays disabled until onActivityResult enables it again, which blocks a
        // second launch.
        v.setEnabled(false);
        startCaptureActivity();
    }

    private void startCaptureActivity() {
        Intent intent = new Intent(this, CaptureActivity.class);
        // Request code 1 makes onActivityResult read the scanner's result extra.
        startActivityForResult(intent, 1); // 进入二维码扫描界面
    }

    private void openImagePicker() {
        Intent innerIntent = new Intent();
        innerIntent.setAction(Intent.ACTION_PICK);
        innerIntent.setType("image/*");
        Intent wrapperIntent = Intent.createChooser(innerIntent, "选择二维码图片");
        // Request code 0 makes onActivityResult decode the picked image as a QR code.
        startActivityForResult(wrapperIntent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both request codes are handled only on RESULT_OK; a cancelled pick or scan falls through
        // to re-enabling the scan button.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 0:
                String photo_path = null;
                String[] proj = {MediaStore.Images.Media.DATA};
                // Looks up the picked image's file path through the MediaStore DATA column; with
                // no row the path stays null.
                Cursor cursor = getContentResolver().query(data.getData(), proj, null, null, null);
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    photo_path = cursor.getString(column_index);
                }
                cursor.close();

                Result result = null;
                // Any decoding failure, including no QR code found, shows a message with the
                // exception text and leaves the invitation field unchanged.
                try {
                    result = decodeQrCode(photo_path);
                } catch (Exception e) {
                    session.showMessage("二维码解析失败..." + e.getLocalizedMessage());
                }

                if (result != null) {
                    String recode = result.toString();
                    parseQrResult(recode);
                }
                break;
            case 1:
                Bundle bundle = data.getExtras();
                String scanResult = bundle.getString("com.libs.zxing.CaptureActivity.RESULT");
                parseQrResult(scanResult);
                break;
            default:
                break;
            }
        }
        // Runs after every result, successful or not, so the button disabled in
        // onScanInvitationCode comes back.
        scanButton.setEnabled(true);
    }

    private void parseQrResult(String result) {
        // The text must start with a URL scheme followed by ://. Because the scheme group is
        // optional, a bare "://" prefix also passes; anything else is rejected with a rescan
        // message.
        Pattern pattern = Pattern.compile("^((https|http)?:\\/\\/)[^\\s]+");
        Matcher matcher = pattern.matcher(result);
        if (TextUtils.isEmpty(result) || !matcher.find()) {
            session.showMessage("二维码解析错误，请重新扫描.");
            return;
        }

        // Takes the first &-separated segment containing "params=". It keeps the text after
        // "params=", so "params=AB12" yields "AB12".
        String[] params = result.split("&");
        for (int i = 0, j = params.length; i < j; i++) {
            if (params[i].contains("params=")) {
                String inviteCode = params[i].substring(params[i].indexOf("params=") + 7);
                invitationCodeEdit.setText(inviteCode);
                return;
            }
        }
        // Reached when no segment contains params=.
        session.showMessage("二维码解析错误，请重新扫描.");
    }

    private Result decodeQrCode(String photo_path) throws NotFoundException, ChecksumException, FormatException {
        // The hints ask for UTF-8 text and a slower, more thorough search, and they tell the
        // reader the image holds only the code.
        Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        hints.put(DecodeHintType.TRY_HARDER, true);
        hints.put(DecodeHintType.PURE_BARCODE, true);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills in only the image dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo_path, options);

        // Downscales by the integer quotient height/400: a 2000-pixel-high image gives 5, while an
        // image under 400 pixels gives 0, which is raised to 1 (full size).
        options.inSampleSize = options.outHeight / 400;
        if (options.inSampleSize <= 0) {
            options.inSampleSize = 1; // 防止其值小于或等于0
        }

        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(photo_path, options);
        // Copies the ARGB pixels into the array RGBLuminanceSource converts to luminance;
        // HybridBinarizer then makes the black-and-white matrix QRCodeReader scans.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource lsource = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        BinaryBitmap bBitmap = new BinaryBitmap(new HybridBinarizer(lsource));

        QRCodeReader reader = new QRCodeReader();
        return reader.decode(bBitmap, hints);
    }

    private void requestValidationCode(final short accountType, final boolean switchMode) {
        // Disabled before the request; the countdown loop enables it again once countdown runs
        // out.
        sendCodeButton.setEnabled(false);

        session.execute(new Runnable() {
            @Override
            public void run() {
                // The countdown restarts at 60 on every request. The tick runs at once and then
                // every second, showing the value and decrementing; at 0 or below it restores the
                // label and enables the button. From 60 the label shows 60 down to 1, and the
                // button returns on the 61st tick.
                countdown = 60;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (countdown <= 0) {
                            sendCodeButton.setText("获取验证码");
                            sendCodeButton.setEnabled(true);
                        } else {
                            sendCodeButton.setText("重新获取 " + countdown);
                            handler.postDelayed(this, 1000);
                        }
                        countdown--;
                    }
                }, 0);
                final Response r = RemoteApiClient.getInstance().sendVerificationCode(Long.parseLong(phoneEdit.getText().toString()), accountType);
                if (!r.isSuccess()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A failure message may end in "%" plus a number; countdown becomes 60
                            // minus that number, so "...%45" leaves 15. Without the suffix
                            // countdown becomes 0, and the button returns on the next tick.
                            String[] msg = r.getMessage().split("%");
                            DialogHelper.showMessageDialog(RegisterNewActivity.this, "验证码发送失败", msg[0].trim(), null);
                            if (msg.length > 1 && !TextUtils.isEmpty(msg[1])) {
                                countdown = 60 - Integer.parseInt(msg[1].trim());
                            } else {
                                countdown = 0;
                            }
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only the Next path passes switchMode true, so only it advances to
                            // the detail step, and only after the server accepted the request.
                            if (switchMode) {
                                switchMode(accountType);
                            }
                        }
                    });
                }
            }
        });
    }

    private boolean checkPhone() {
        // Accepts exactly 11 digits whose first digit is 1.
        return validateField(phoneEdit, "^[1][0-9]{10}$", "请输入手机号", "手机号格式错误!");
    }

    /**
     * Empty text shows msg_null; non-empty text that does not match pattern shows msg_error.
     * String.matches needs the whole text to match, so anchors in pattern are optional.
     */
    protected boolean validateField(TextView editText, String pattern, String msg_null, String msg_error) {
        boolean result;

        if (isEmpty(editText)) {
            AppSettings.getInstance().showMessage(msg_null);
            result = false;
        } else {
            result = matchesPattern(editText, pattern);
            if (!result) {
                AppSettings.getInstance().showMessage(msg_error);
            }
        }

        return result;
    }

    private boolean matchesPattern(TextView editText, String pattern) {
        return editText.getText().toString().matches(pattern);
    }

    protected boolean isEmpty(TextView textView) {
        return TextUtils.isEmpty(textView.getText().toString());
    }

    private void onNextStep() {
        // For firm, the risk agreement dialog comes first: confirming requests a type-1 code, and
        // cancelling does nothing. Simu goes straight to the request.
        if (firmRadio.isChecked()) {
            RiskAgreementDialog fragment = new RiskAgreementDialog();
            Bundle args = new Bundle();
            args.putString("RiskAgreementDialog.title", getString(R.string.register_title));
            args.putString("RiskAgreementDialog.message.url", RemoteApiClient.getInstance().getRegisterAgreementUrl());
            args.putBoolean("RiskAgreementDialog.always_show", true);
            // The callback travels in the Bundle as a Serializable, hence its serialVersionUID.
            args.putSerializable("RiskAgreementDialog.confirm_callback", new Callback<Boolean>() {
                private static final long serialVersionUID = -3869056667857362571L;

                @Override
                public void onResult(Boolean data) {
                    requestValidationCode((short) 1, true);
                }

                @Override
                public void onCancel() {
                }
            });

            fragment.setArguments(args);
            fragment.show(getSupportFragmentManager(), null);
        } else {
            requestValidationCode((short) 0, true);
        }
    }

    private void animateTab(int index) {
        // Slides the cursor from the current tab's left edge to the target's, e.g. 540 to 0 on a
        // 1080-pixel screen when moving from tab 1 to tab 0. setFillAfter keeps it at the end,
        // since a TranslateAnimation does not move the view's layout.
        int start = tabIndex * (screenWidth / 2);
        int end = (screenWidth / 2) * index;
        TranslateAnimation t = new TranslateAnimation(start, end, 0, 0);
        t.setFillAfter(true);
        t.setDuration(200);
        cursorView.startAnimation(t);
        tabIndex = index;
    }

    private void switchMode(short accountType) {
        this.accountType = accountType;
        // Disables the other tab so the account type cannot change on the detail step;
        // backToPhoneStep enables both again.
        if (accountType == 1) {
            simuRadio.setEnabled(false);
            realNameDesc.setVisibility(View.VISIBLE);
            userNameEdit.setHint("请输入真实姓名");
            invitationLayout.setVisibility(View.VISIBLE);
        } else {
            firmRadio.setEnabled(false);
            realNameDesc.setVisibility(View.GONE);
            userNameEdit.setHint("请输入昵称10位以内（字母、汉字、数字）");
            invitationLayout.setVisibility(View.GONE);
        }
        Animation a = AnimationUtils.loadAnimation(this, R.anim.right_in);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        detailLayout.setAnimation(a);
        // Marks the detail step, hides the phone panel, clears leftover inputs and shows the
        // detail panel with the slide-in animation set above.
        step = 1;
        this.phoneLayout.setVisibility(View.GONE);
        clearInputs();
        detailLayout.setVisibility(View.VISIBLE);
    }

    private void backToPhoneStep() {
        final Animation a = AnimationUtils.loadAnimation(this, R.anim.right_out);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // step drops back to 0 as soon as the slide-out starts, so a second Back press
                // finishes the activity.
                step = 0;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The phone panel reappears only once the slide-out ends. Setting countdown to 0
                // makes any running countdown end on its next tick and enable the send button.
                phoneLayout.setVisibility(View.VISIBLE);
                firmRadio.setEnabled(true);
                simuRadio.setEnabled(true);
                countdown = 0;
            }
        });
        detailLayout.setAnimation(a);
        detailLayout.setVisibility(View.GONE);
    }

    private class ConfirmStateWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Confirm needs a code and a name, plus an invitation code unless accountType is 0.
            // Only emptiness is checked here; the format checks run on click.
            if (isEmpty(validationCodeEdit) || isEmpty(userNameEdit) || (isEmpty(invitationCodeEdit) && accountType != 0))
                confirmButton.setEnabled(false);
            else
                confirmButton.setEnabled(true);
        }

    }

    private class SmsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            // Joins the bodies of every PDU in the broadcast, since one long message can arrive
            // split across several.
            Object[] objs = (Object[]) b.get("pdus");
            StringBuilder sb = new StringBuilder();
            for (Object obj : objs) {
                byte[] ps = (byte[]) obj;
                SmsMessage msg = SmsMessage.createFromPdu(ps);
                String body = msg.getMessageBody();
                sb.append(body);
            }
            // Takes the first run of six digits with a non-word character on each side. "code:
            // 123456." yields 123456, but a code at the very start or end of the text does not
            // match.
            Pattern p = Pattern.compile("\\W(\\d{6})\\W");
            Matcher m = p.matcher(sb.toString());
            if (m.find() && validationCodeEdit != null) {
                String code = m.group(1);
                validationCodeEdit.setText(code);
                validationCodeEdit.setSelection(validationCodeEdit.getText().length());
            }
        }

    }

    @Override
    public void onImageSelected(int id) {
        // id indexes headerBitmaps, and the same value is later sent as the avatar in register.
        avatarIndex = id;
        ImageView iv = (ImageView) findViewById(R.id.ic_header);
        iv.setImageBitmap(headerBitmaps.get(id));
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Choice 0 picks a QR image from the gallery and 1 opens the camera scanner.
        switch (which) {
        case 0:
            openImagePicker();
            break;
        case 1:
            startCaptureActivity();
            break;
        default:
            break;
        }
    }
}
