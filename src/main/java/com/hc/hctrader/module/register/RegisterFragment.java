/*
 * Collects a nickname, phone number, optional invitation code and six-digit verification code in a
 * dialog, checking each field against a pattern when register is tapped. onCreateDialog inflates
 * the layout and bindViews caches the inputs and routes the register, send-code and scan taps to
 * onClick. The scan tap opens a chooser whose item index (handled by the DialogInterface onClick)
 * starts either an image picker (request 0) or a camera capture activity (request 1).
 * onActivityResult then decodes the picked image with ZXing or reads the capture result, and
 * writes the text into the invitation code view. The "TYPE" argument decides whether that code is
 * needed: type 0 hides it and makes it optional.
 */
package com.hc.hctrader.module.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.custom.CaptureActivity;
import com.google.zxing.qrcode.QRCodeReader;
import com.hc.hctrader.base2.AppSettings;
import com.lk.jgjtrader.R;

import java.util.Hashtable;

public class RegisterFragment extends DialogFragment implements View.OnClickListener, DialogInterface.OnClickListener {
    private EditText nicknameInput;
    private TextView invitationCodeView;
    private EditText validationInput;
    private EditText phoneInput;
    private View scanView;
	private TextView sendValidationView;

    /**
     * Reads the int "TYPE" argument, so the fragment needs arguments set before onCreateDialog or
     * any validation runs.
     */
    private int getType() {
        return getArguments().getInt("com.hc.hctrader.util.XTraderConstants.TYPE");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = View.inflate(getActivity(), R.layout.dialog_register, null);
        builder.setView(view).setTitle("申请注册");
        bindViews(view);
        return builder.create();
    }

    /**
     * Must run before any click, since the validators and result handlers read the fields cached
     * here.
     */
    private void bindViews(View view) {
        View invitationView = view.findViewById(R.id.invitation_code_container);
        if (getType() == 0) {
            invitationView.setVisibility(View.GONE);
        }
        nicknameInput = (EditText) view.findViewById(R.id.nickname);
        phoneInput = (EditText) view.findViewById(R.id.phone_number);
        invitationCodeView = (TextView) view.findViewById(R.id.invitation_code);
        validationInput = (EditText) view.findViewById(R.id.validation);
        view.findViewById(R.id.register).setOnClickListener(this);
        scanView = view.findViewById(R.id.scan);
        scanView.setOnClickListener(this);
		sendValidationView = (TextView) view.findViewById(R.id.send_validation);
		sendValidationView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.register:
			// The && chain stops at the first failing check, so only that field's message is
			// shown; an empty nickname shows the nickname message and nothing else.
			if (validateNickname() && validatePhone() && validateInvitationCode() && validateVerificationCode()) {
				
			}
            break;
        case R.id.send_validation:
            startCountdown(v);
            break;
        case R.id.scan:
            showScanDialog(v);
            break;
        default:
            break;
        }
    }

    /**
     * The scan view stays disabled while the chooser is open so a second chooser cannot be
     * stacked; the dismiss listener re-enables it through the scanView field, which is the same
     * view passed in here.
     */
    private void showScanDialog(final View view) {
        view.setEnabled(false);
        Dialog dialog = new AlertDialog.Builder(getActivity()).setItems(R.array.scan, this).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                scanView.setEnabled(true);
            }
        });
        dialog.show();
    }

	/**
	 * Seconds left before another code may be requested; shared by startCountdown and the runnable
	 * it posts.
	 */
	private int countdownSeconds;

    private void startCountdown(View view) {
        view.setEnabled(false);
		countdownSeconds = 60;
		// The first run has no delay and shows 60 at once; each later run comes 1000 ms after the
		// last and the value drops after it is shown, so the label counts 60 down to 1 and the run
		// after that restores the label and re-enables the button.
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (countdownSeconds <= 0) {
					sendValidationView.setText("获取验证码");
					sendValidationView.setEnabled(true);
					onCountdownFinished();
				} else {
					sendValidationView.setText("重新获取 " + countdownSeconds);
					sendValidationView.postDelayed(this, 1000);
				}
				countdownSeconds--;
			}
		}, 0);
    }

    private void onCountdownFinished() {

    }

    private boolean validateNickname() {
        // String.matches needs the whole text to match: one to ten characters, each a digit, word
        // character (\w also allows '_') or CJK ideograph; "abc_1" passes, an 11-character name
        // fails.
        return validateField(nicknameInput, "[\\d\\w[\u4e00-\u9fa5]]{1,10}", "请输入昵称", "昵称只能是数字或字母或者汉字极其组合,长度大于0小于等于10.");
    }

    private boolean validatePhone() {
        // Eleven digits starting with 1 and then 3, 5 or 8; "13812345678" passes, "17812345678"
        // fails.
        return validateField(phoneInput, "^[1][358][0-9]{9}$", "请输入手机号", "手机号格式错误!"); 
    }

    private boolean validateInvitationCode() {
        // An empty code shows the message unless the type is 0. Whether it passes depends only on the type.
        if (isFieldEmpty(invitationCodeView)) {
			if (getType() != 0)
				AppSettings.getInstance().showMessage("实盘注册需要填写邀请码!");
			return getType() == 0;
		} else {
			return true;
		}
    }

    private boolean validateVerificationCode() {
        return validateField(validationInput, "\\d{6}", "请输入验证码!", "请输入6位数字验证码!");
    }

    /**
     * The empty check comes first, so a blank field gets the empty message rather than the format
     * message; true only for non-empty text that fully matches.
     */
    private boolean validateField(TextView view, String pattern, String emptyMessage, String errorMessage) {
        if (isFieldEmpty(view)) {
            AppSettings.getInstance().showMessage(emptyMessage);
            return false;
        } else if (!matchesPattern(view, pattern)) {
            AppSettings.getInstance().showMessage(errorMessage);
            return false;
        }
        return true;
    }

    private boolean isFieldEmpty(TextView view) {
        // Only zero-length text counts as empty; a field holding just spaces does not.
        return TextUtils.isEmpty(view.getText().toString());
    }

    private boolean matchesPattern(TextView view, String pattern) {
        return view.getText().toString().matches(pattern);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case 0:
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择二维码图片"), 0);
            break;
        case 1:
            startActivityForResult(new Intent(getActivity(), CaptureActivity.class), 1);
            break;
        default:
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored and the invitation code stays unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 0:
                String[] strings = { Images.ImageColumns.DATA };
                // Looks up the file path of the picked image through the media DATA column;
                // picturePath stays null if the cursor has no row.
                Cursor cursor = getActivity().getContentResolver().query(data.getData(), strings, null, null, null);
                String picturePath = null;
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(strings[0]);
                    picturePath = cursor.getString(columnIndex);
                }
                cursor.close();
                Result r = decodeQrCode(picturePath);
                if (r != null) {
                    // Result.toString gives the decoded text; when decoding fails nothing is set.
                    setInvitationCode(r.toString());
                }
                break;
            case 1:
                Bundle extras = data.getExtras();
                String string = extras.getString("com.libs.zxing.CaptureActivity.RESULT");
                setInvitationCode(string);
                break;
            default:
                break;
            }
        }
    }

    private void setInvitationCode(String string) {
        // Shows the decoded text as a message and puts it into the invitation code view.
        AppSettings.getInstance().showMessage(string);
        invitationCodeView.setText(string);
    }

    /**
     * Decodes in two passes: a bounds-only pass reads the image size, then a sampled pass loads
     * pixels small enough to scan.
     */
    private Result decodeQrCode(String imagePath) {
        Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8"); // 设置二维码内容的编码
        // 先获取原大小
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap scanBitmap = BitmapFactory.decodeFile(imagePath, options);
        options.inJustDecodeBounds = false; // 获取新的大小
        // Integer division by 400 picks the scale from the height: a 1200-pixel-tall image gives
        // 3, while anything under 400 gives 0 and is raised to 1 (full size).
        int sampleSize = options.outHeight / 400;
        if (sampleSize <= 0)
            sampleSize = 1;
        options.inSampleSize = sampleSize;
        scanBitmap = BitmapFactory.decodeFile(imagePath, options);
        if (scanBitmap == null)
            return null;
        // The ARGB pixels become a luminance source, and HybridBinarizer turns them into the
        // black-and-white matrix QRCodeReader scans.
        int[] pixels = new int[scanBitmap.getWidth() * scanBitmap.getHeight()];
        scanBitmap.getPixels(pixels, 0, scanBitmap.getWidth(), 0, 0, scanBitmap.getWidth(), scanBitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(scanBitmap.getWidth(), scanBitmap.getHeight(), pixels);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        QRCodeReader reader = new QRCodeReader();
        Result r = null;
        try {
            // Any decode failure, such as no code found, leaves r null, which callers take as
            // "nothing decoded".
            r = reader.decode(binaryBitmap, hints);
        } catch (Exception e) {
        }
        return r;
    }
}
