/*
 * Shows a QR-code payment dialog for a deposit. The arguments give the amount, the pay time and a
 * Contact whose getters describe the gateway. onCreateView binds the amount, a highlighted
 * target-account notice and the buttons. loadQrCode then fetches the image through
 * AppSettings.execute and passes the Bitmap back through a Handler into qrImageView and qrBitmap.
 * The pay buttons open getName as a link or save the QR image and launch an outside app component;
 * the copy button puts the amount on the clipboard.
 */
package com.hc.hctrader.module.express;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.util.ClipboardHelper;
import com.hc.hctrader.util.FileUtils;
import com.lk.base.quote.Session;
import com.lk.model.Contact;
import com.lk.jgjtrader.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class PayDialogFragment extends DialogFragment implements View.OnClickListener {


    private ImageView qrImageView;
    private String money;
    private String payTime;
    /**
     * Contact used as the gateway descriptor: getEmail is the kind ("alipay" or "tenpay" are
     * checked), getName a link or file name, and getPhone the QR image URL.
     */
    private Contact payGateway;
    /**
     * Last image delivered to the handler, which the save button writes to disk; it is null until
     * the download finishes.
     */
    private Bitmap qrBitmap;
    /**
     * Created in onCreateView with no looper argument, so it is bound to the UI thread and
     * delivers the downloaded Bitmap there.
     */
    private Handler handler;
    private AppSettings toaster = AppSettings.getInstance();


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            payTime = getArguments().getString("pay_time");
            money = getArguments().getString("money");
            payGateway = (Contact) getArguments().getSerializable("barcode_gateway");
        }
        // A missing gateway shows a message and dismisses the dialog; onCreateView then returns
        // null rather than build views that read payGateway.
        if (payGateway == null){
            toaster.showMessage("网关异常，请稍后重试！");
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (payGateway == null) {
            return null;
        }
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View layout = inflater.inflate(R.layout.fragment_dialog_pay, container, false);
        bindViews(layout);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Keeps the bitmap in qrBitmap as well, so the save button writes the same image
                // that is shown.
                Bitmap bitmap = (Bitmap) msg.obj;
                qrBitmap = bitmap;
                qrImageView.setImageBitmap(bitmap);
            }
        };
        loadQrCode();
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Full screen width with wrap-content height, set in onStart once the dialog window
        // exists.
        getDialog().getWindow().setLayout(dm.widthPixels, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btn_copy:
                copyMoney();
                break;
            case R.id.btn_pay:
                intent = new Intent();
                // For "alipay", getName is parsed as a URI and opened with ACTION_VIEW. Any other
                // kind starts the fixed launcher component of an outside package in a new task,
                // and ActivityNotFoundException means that package is not installed.
                if ("alipay".equals(payGateway.getEmail())) {
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(payGateway.getName());
                    intent.setData(content_url);
                    startActivity(intent);
                } else {
                    try {
                        ComponentName alipayComponentName = new ComponentName("com.tencent.mm","com.tencent.mm.ui.LauncherUI");
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setComponent(alipayComponentName);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        toaster.showMessage("检查到您手机没有安装微信，请安装后使用该功能");
                    }
                }
                break;
            case R.id.btn_save_pay:
                intent = new Intent();
                if ("alipay".equals(payGateway.getEmail())) {
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(payGateway.getName());
                    intent.setData(content_url);
                    startActivity(intent);
                } else {
                    try {
                        // Saves qrBitmap as getName()+".jpg" in the external cache directory
                        // before launching the app. An IOException shows an error and skips the
                        // launch.
                        FileUtils.saveBitmap(qrBitmap,getContext().getExternalCacheDir().getPath(),payGateway.getName()+".jpg");
                        toaster.showMessage("二维码保存成功");
                        ComponentName alipayComponentName = new ComponentName("com.tencent.mm","com.tencent.mm.ui.LauncherUI");
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setComponent(alipayComponentName);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        toaster.showMessage("检查到您手机没有安装微信，请安装后使用该功能");
                    } catch (IOException e) {
                        toaster.showMessage("二维码保存异常");
                        Log.e("二维码保存异常",e.getMessage());
                    }
                }
                break;
        }
    }

    private void bindViews(View layout) {
        qrImageView = (ImageView) layout.findViewById(R.id.img_qr_code);
        Button payButton = (Button) layout.findViewById(R.id.btn_pay);
        payButton.setOnClickListener(this);
        Button btnSavePay = (Button) layout.findViewById(R.id.btn_save_pay);
        btnSavePay.setOnClickListener(this);
        TextView moneyText = (TextView) layout.findViewById(R.id.tv_money);
        moneyText.setText(money);
        // Only "tenpay" shows the save button and relabels the pay button; every other kind hides
        // save and uses the other label.
        if ("tenpay".equals(payGateway.getEmail())) {
            btnSavePay.setVisibility(View.VISIBLE);
            payButton.setText("我已保存，直接打开微信");
        }else {
            btnSavePay.setVisibility(View.GONE);
            payButton.setText("点击打开支付宝支付");
        }
        TextView successText = (TextView) layout.findViewById(R.id.tv_pay_success);
        successText.setText(buildSuccessMessage());
        Button copyButton = (Button) layout.findViewById(R.id.btn_copy);
        copyButton.setOnClickListener(this);
        TextView payTimeText = (TextView) layout.findViewById(R.id.tv_pay_time);
        payTimeText.setText("支付时间：" + payTime);
    }

    /**
     * flag is the branch upper-cased with Locale.US (independent of device locale), a space, and
     * the contract name; only flag is coloured theme_red. The span starts after the 13-character
     * fixed prefix, so a flag of "AB X" covers 13 to 17.
     */
    private SpannableStringBuilder buildSuccessMessage() {
        Session mSession = toaster.checkSession(getContext());
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String flag = mSession.getBranch().toUpperCase(Locale.US) + " " + mSession.getAccount().getContractName();
        builder.append("转账成功后该金额将被充值到"+flag+"的帐户中");
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getActivity().getResources().getColor(R.color.theme_red));
        builder.setSpan(foregroundColorSpan, "转账成功后该金额将被充值到".length(), "转账成功后该金额将被充值到".length() + flag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    private void copyMoney() {
        // Copies the amount string exactly as it came in the arguments.
        ClipboardHelper.copyText(getContext(), money);
        toaster.showMessage("金额已复制");
    }

    /**
     * A non-null Bitmap goes to handler as a Message with the bitmap in obj; a null result only
     * shows a retry message.
     */
    private void loadQrCode() {
        toaster.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = fetchQrBitmap(payGateway.getPhone());
                if (bitmap != null) {
                    Message msg = new Message();
                    msg.obj = bitmap;
                    handler.sendMessage(msg);
                } else {
                    toaster.showMessage("二维码获取失败，请重试");
                }
            }
        });
    }

    /**
     * Returns null for a malformed URL, on an IOException (printed via printStackTrace), or when
     * BitmapFactory cannot decode the stream. Only the connect timeout is set, at 5000 ms.
     */
    private Bitmap fetchQrBitmap(String urlString) {
        URL url;
        Bitmap bitmap = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            return null;
        }
        try {
            //打开连接
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            //设置连接超时时间为5秒
            conn.setConnectTimeout(5000);
            //设置输入流为true
            conn.setDoInput(true);
            //链接
            conn.connect();
            //获取输入流
            InputStream is = conn.getInputStream();
            //使用BitmapFactory工厂, 把流解析成bitmap对象
            bitmap = BitmapFactory.decodeStream(is);
            //关流
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

}
