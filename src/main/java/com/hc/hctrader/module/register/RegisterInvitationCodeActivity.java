/*
 * One step of a multi-step registration flow built on RegisterBaseActivity: it asks for an
 * invitation code, typed or read from a QR code. createContentView inflates the field and scan
 * button, and a text watcher re-checks the Next state after each edit; onViewsReady sets the
 * starting state and titles. The scan button opens a chooser that starts an image picker (request
 * 0) or a camera capture activity (request 1), and onActivityResult puts the decoded text into the
 * field. submitRegister passes the received intent on to RegisterValidationActivity with the code
 * added.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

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
import com.lk.jgjtrader.R;

import java.util.Hashtable;

public class RegisterInvitationCodeActivity extends RegisterBaseActivity implements DialogInterface.OnClickListener {
    private EditText invitationCodeInput;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // The field is cached here because the watcher, setupViews, setInvitationCode and
        // submitRegister all read it.
        View view = inflater.inflate(R.layout.layout_register_invitation_code, container, false);
        invitationCodeInput = (EditText) view.findViewById(R.id.et);
        invitationCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, including setText from a scan, so Next always follows
                // the current text.
                setNextEnabled(setupViews());
            }
        });
        view.findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScanDialog(v);
            }
        });
        return view;
    }

    @Override
    protected void submitRegister() {
        // Reusing the incoming intent keeps extras from earlier steps and adds the code under a
        // plain string key that the next screen must read by the same string.
        Intent intent = getIntent();
        intent.setClass(getApplicationContext(), RegisterValidationActivity.class);
        intent.putExtra("com.hc.hctrader.RegisterBaseActivity.INVITATIONCODE", invitationCodeInput.getText().toString());
        startActivity(intent);
    }

    @Override
    protected void onViewsReady() {
        // Next starts from the current field state and register type; afterTextChanged updates it.
        setNextEnabled(setupViews());
        setTitleText("填写邀请码");
        setLastText("填写昵称");
    }
    
    private boolean setupViews() {
        // Next is allowed when the code is non-empty or the register type is 0; with type 1 and an
        // empty field it returns false.
        return !isFieldEmpty(invitationCodeInput) || getRegisterType() == 0;
    }

    private void showScanDialog(final View view) {
        // The button stays disabled while the chooser is open, and the dismiss listener re-enables
        // the same view.
        view.setEnabled(false);
        Dialog dialog = new AlertDialog.Builder(this).setItems(R.array.scan, this).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                view.setEnabled(true);
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the index of the tapped R.array.scan item; the request codes match the cases in
        // onActivityResult.
        switch (which) {
        case 0:
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择二维码图片"), 0);
            break;
        case 1:
            startActivityForResult(new Intent(this, CaptureActivity.class), 1);
            break;
        default:
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled; a cancelled pick leaves the field unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 0:
                String[] strings = { Images.ImageColumns.DATA };
                // Resolves the picked image's file path through the media DATA column; picturePath
                // stays null if no row comes back.
                Cursor cursor = getContentResolver().query(data.getData(), strings, null, null, null);
                String picturePath = null;
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(strings[0]);
                    picturePath = cursor.getString(columnIndex);
                }
                cursor.close();
                Result r;
                // decodeQrCode throws instead of returning null, so a failure is caught here and
                // shown with the exception's localized message added.
                try {
                    r = decodeQrCode(picturePath);
                } catch (Exception e) {
                    appManager.showMessage("二维码解析失败,请尝试使用摄像头." + e.getLocalizedMessage());
                    r = null;
                }
                if (r != null) {
                    setInvitationCode(r.toString());
                }
                break;
            case 1:
                Bundle extras = data.getExtras();
                // The capture activity returns its decoded text under this extra key.
                String string = extras.getString("com.libs.zxing.CaptureActivity.RESULT");
                setInvitationCode(string);
                break;
            default:
                break;
            }
        }
    }

    private void setInvitationCode(String string) {
        // setText fires afterTextChanged, so the Next state updates without another call.
        invitationCodeInput.setText(string);
    }

    private Result decodeQrCode(String imagePath) throws NotFoundException, ChecksumException, FormatException {
        Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8"); // 设置二维码内容的编码
        // TRY_HARDER spends more time searching, and PURE_BARCODE assumes the image holds only the
        // code with no surrounding content.
        hints.put(DecodeHintType.TRY_HARDER, true);
        hints.put(DecodeHintType.PURE_BARCODE, true);
        // 先获取原大小
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap scanBitmap = BitmapFactory.decodeFile(imagePath, options);
        options.inJustDecodeBounds = false; // 获取新的大小
        // Same scaling as a height-based sample size: 1200 pixels tall gives 3, under 400 gives 1.
        int sampleSize = options.outHeight / 400;
        if (sampleSize <= 0)
            sampleSize = 1;
        options.inSampleSize = sampleSize;
        scanBitmap = BitmapFactory.decodeFile(imagePath, options);
        int[] pixels = new int[scanBitmap.getWidth() * scanBitmap.getHeight()];
        scanBitmap.getPixels(pixels, 0, scanBitmap.getWidth(), 0, 0, scanBitmap.getWidth(), scanBitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(scanBitmap.getWidth(), scanBitmap.getHeight(), pixels);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        QRCodeReader reader = new QRCodeReader();
        // Decode errors such as NotFoundException propagate to the catch in onActivityResult.
        Result r = reader.decode(binaryBitmap, hints);
        return r;
    }
}
