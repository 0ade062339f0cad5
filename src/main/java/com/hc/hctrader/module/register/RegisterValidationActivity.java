/*
 * Handles the SMS verification-code step of registration. A six-digit entry enables Next, and the
 * resend button runs a 60-second countdown. When the views are ready, the page registers a
 * receiver for incoming SMS and starts the first countdown at once. The receiver copies a
 * six-digit code from the message body into the input, and that text change revalidates the form.
 * The receiver is unregistered in onDestroy.
 */
package com.hc.hctrader.module.register;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.hc.hctrader.util.TradeTextFormat;
import com.lk.jgjtrader.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterValidationActivity extends RegisterBaseActivity implements
		View.OnClickListener {

	private TextView sendButton;
	private TextView hintView;
	private EditText codeInput;
	/**
	 * Seconds left before resend is allowed again. It is shared between startCountdown and its
	 * repeating Runnable.
	 */
	private int countdown;

	@Override
	protected View createContentView(LayoutInflater inflater,
			ViewGroup container) {
		View view = inflater.inflate(R.layout.layout_register_validation,
				container, false);
		codeInput = (EditText) view.findViewById(R.id.et);
		codeInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Next is enabled only while the field holds exactly six digits, which includes a
				// code filled in by the SMS receiver.
				setNextEnabled(validateCode());
			}
		});

		sendButton = (TextView) view.findViewById(R.id.send_validation);
		sendButton.setOnClickListener(this);
		hintView = (TextView) view.findViewById(R.id.hint);
		return view;
	}

	@Override
	protected void onViewsReady() {
		// The right-hand label depends on the register type: 1 shows the invite-code step and
		// anything else shows the nickname step.
		String title = getRegisterType() == 1 ? "填写邀请码" : "填写昵称";
		setNextEnabled(false);
		this.setLastText(title);
		this.setTitleText("填写验证码");

		// The receiver is registered here, so it is live only after the views exist. onDestroy
		// undoes the registration.
		registerSmsReceiver();

		// The countdown starts immediately, so the resend button stays disabled for the first 60
		// seconds on this page.
		startCountdown(sendButton);
	}

	private boolean validateCode() {
		return validateField(codeInput, "\\d{6}", "请输入验证码!",
				"请输入6位数字验证码!");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send_validation:
			// A resend click only restarts the countdown and hint on the clicked view. The
			// Runnable itself updates sendButton.
			startCountdown(v);
			break;
		default:
			break;
		}
	}

	private void startCountdown(final View v) {
		v.setEnabled(false);
		// Trace of the countdown: the first tick runs right away and shows 60, then decrements to
		// 59. Each following tick runs one second later, until the tick that sees 0 re-enables the
		// button. That gives about 60 seconds of disabled state.
		countdown = 60;
		showHint();
		// ticks once per second until the resend button is enabled again
		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (countdown <= 0) {
					sendButton.setText("获取验证码");
					sendButton.setEnabled(true);
				} else {
					sendButton.setText("重新获取 " + countdown);
					sendButton.postDelayed(this, 1000);
				}
				// The decrement also runs on the final tick, leaving countdown at -1 once the
				// button is enabled again.
				countdown--;
			}
		}, 0);
	}

	private void showHint() {
		hintView.setText(buildHintText());
	}

	private CharSequence buildHintText() {
		// The phone number comes from the extra set by the phone step, with 0 as the fallback. It
		// is coloured by TradeTextFormat and the result is rendered through Html.fromHtml.
		return Html
				.fromHtml(
						"我们已经向您的手机号码:".concat(
								TradeTextFormat
										.colorizeWithHex(
												getResources()
														.getColor(
																R.color.averager_series),
												getIntent()
														.getLongExtra(
																"com.hc.hctrader.RegisterBaseActivity.PHONE",
																0L) + "")
										.toString())
								.concat(" 发送了一条验证短信。"));
	}

	/**
	 * Created lazily by registerSmsReceiver and dropped in onDestroy after it is unregistered.
	 */
	private SMSBroadcastReceiver smsReceiver;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check skips unregistering when the views were never ready, because the receiver
		// is only created from onViewsReady.
		if (smsReceiver != null) {
			unregisterReceiver(smsReceiver);
		}
		smsReceiver = null;
	}

	private void registerSmsReceiver() {
		// Reuses an existing receiver instance, but builds a new filter on every call.
		if (smsReceiver == null) {
			smsReceiver = new SMSBroadcastReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		registerReceiver(smsReceiver, filter);
	}

	public class SMSBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final Object[] pdusObj = (Object[]) intent.getExtras().get(
					"pdus");
			StringBuilder sb = new StringBuilder();
			// A long SMS arrives as several PDUs, so the bodies are joined in order before
			// searching for the code.
			for (final Object p : pdusObj) {
				SmsMessage sms = SmsMessage.createFromPdu((byte[]) p);
				sb.append(sms.getMessageBody());
			}
			// picks the first six-digit code out of the message text
			Pattern pattern = Pattern.compile("\\D(\\d{6})\\D");
			// The pattern needs a non-digit on each side of the six digits. For example, "code
			// 123456, valid" yields 123456, but a body that begins or ends with the code does not
			// match.
			final Matcher m = pattern.matcher(sb.toString());
			if (m.find()) {
				if (codeInput != null) {
					// Setting the text fires the watcher, so Next is enabled without further
					// input. The cursor is then moved to the end of the inserted code.
					codeInput.setText(m.group(1));
					codeInput.setSelection(codeInput.getText()
							.length());
				}
			}
		}
	}
}
