/*
 * Lets a user reset their password by phone number, SMS code and, for firm accounts, a user name
 * plus security answers. Choosing the account type writes the type back into the intent extra,
 * clears the code and increments typeSwitches. Requesting a code runs a background call, starts a
 * countdown, and may reveal security questions loaded once from the server. Every input change
 * goes through updateSubmitState, which computes validity, updates the icons and gates both the
 * send button and the reset button. A successful reset closes the page once its message dialog is
 * dismissed.
 */
package com.hc.hctrader.module.resetpassword;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.hc.hctrader.BaseActivity;
import com.hc.hctrader.module.custom.DialogHelper;
import com.hc.hctrader.util.HiddenTextTransformation;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.api.RemoteApiClient;
import com.lk.model.Identifier;
import com.lk.model.Response;
import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResetPasswordActivity extends BaseActivity implements
		View.OnClickListener, RadioGroup.OnCheckedChangeListener,
		SecurityQuestionItem.OnAnswerChangedListener {

	/**
	 * Result of the last phone check. It is read by the countdown tick when it re-enables the send
	 * button.
	 */
	private boolean phoneValid = false;
	/**
	 * Set after the first successful question download; from then on, loadSecurityQuestions does
	 * nothing.
	 */
	private boolean questionsLoaded = false;
	/**
	 * True only when the latest code request succeeded with no type switch in between. The reset
	 * button stays disabled while this is false.
	 */
	private boolean codeSent = false;

	/**
	 * Seconds left before another code can be requested. Both the background task and the UI ticks
	 * write to it.
	 */
	private int countdown;
	/**
	 * Counts account-type changes. A code request captures this value so its result can be
	 * discarded if the type changes while the request is in flight.
	 */
	private int typeSwitches;

	private View usernameGroup;
	private ViewGroup securityQuestionGroup;
	private RadioGroup typeGroup;
	private EditText usernameInput;
	private EditText phoneInput;
	private EditText codeInput;
	private ImageView usernameIcon;
	private ImageView phoneIcon;
	private ImageView codeIcon;
	private ImageView question1Icon;
	private ImageView question2Icon;
	private ImageView question3Icon;
	private View resetButton;
	private TextView sendCodeButton;
	private TextView hintView;

	private List<Identifier> securityQuestions = new ArrayList<Identifier>();
	private List<SecurityQuestionItem> questionViews = new ArrayList<SecurityQuestionItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		bindViews();
		initListeners();
		registerSmsReceiver();
	}

	private void initListeners() {
		typeGroup.setOnCheckedChangeListener(this);
		// The checked-change listener is attached before check, so a selection change made by this
		// call reaches onCheckedChanged and sets the visibility of the groups.
		int checkedId = getAccountType() == 1 ? R.id.firm
				: R.id.simu;
		typeGroup.check(checkedId);

		// A single watcher serves all three fields, because each edit re-runs the full form check.
		ValidationWatcher watcher = new ValidationWatcher();
		usernameInput.addTextChangedListener(watcher);
		// The user name is displayed through HiddenTextTransformation rather than as plain text.
		usernameInput.setTransformationMethod(new HiddenTextTransformation());
		phoneInput.addTextChangedListener(watcher);
		codeInput.addTextChangedListener(watcher);
		sendCodeButton.setOnClickListener(this);
		resetButton.setOnClickListener(this);
	}

	private void bindViews() {
		typeGroup = (RadioGroup) findViewById(R.id.rg);
		usernameGroup = findViewById(R.id.group_username);
		securityQuestionGroup = (ViewGroup) findViewById(R.id.group_security_question);
		usernameInput = (EditText) findViewById(R.id.et_username);
		phoneInput = (EditText) findViewById(R.id.et_cell_phone_number);
		codeInput = (EditText) findViewById(R.id.et_verification_code);
		usernameIcon = (ImageView) findViewById(R.id.iv_username);
		phoneIcon = (ImageView) findViewById(R.id.iv_cell_phone_number);
		codeIcon = (ImageView) findViewById(R.id.iv_verification_code);
		question1Icon = (ImageView) findViewById(R.id.iv_question1);
		question2Icon = (ImageView) findViewById(R.id.iv_question2);
		question3Icon = (ImageView) findViewById(R.id.iv_question3);
		resetButton = findViewById(R.id.reset);
		sendCodeButton = (TextView) findViewById(R.id.send_validation);
		hintView = (TextView) findViewById(R.id.hint);
	}

	@Override
	protected void initPage() {
		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.actionbar_reset_password);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.getCustomView().findViewById(R.id.back)
				.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.send_validation:
			sendVerificationCode();
			break;
		case R.id.reset:
			// The form is checked again at click time, and the reset runs only if everything is
			// still valid.
			if (updateSubmitState()) {
				submitReset();
			}
			break;
		}
	}

	private void submitReset() {
		appManager.execute(new Runnable() {
			private Response<String> response;

			@Override
			public void run() {
				appManager.showProgress("正在发送请求...", ResetPasswordActivity.this);
				// Answers are sent only while the question group is on screen; otherwise null is
				// passed. The list is copied, so later changes to securityQuestions do not affect
				// this request.
				ArrayList<Identifier> answers = securityQuestionGroup
						.isShown() ? new ArrayList<Identifier>(
						securityQuestions) : null;
				// The last argument is true when the account type is 0.
				response = RemoteApiClient.getInstance().resetPassword(
						Long.parseLong(phoneInput.getText().toString()),
						codeInput.getText().toString(), answers,
						getAccountType() == 0);

				handler.post(new Runnable() {
					@Override
					public void run() {
						appManager.hideProgress();
						String title;
						String message;
						if (response.isSuccess()) {
							title = "密码重置成功";
							message = "您的新密码，稍后会以短信方式发送到您的注册手机上，请注意查收。";
						} else {
							title = "密码重置失败";
							message = response.getMessage();
						}
						DialogHelper.showMessageDialog(ResetPasswordActivity.this,
								title, message,
								new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										// The page closes only after a successful reset, once the
										// user dismisses the dialog. After a failure the form
										// stays open for another try.
										if (response.isSuccess()) {
											ResetPasswordActivity.this.finish();
										}
									}
								});
					}
				});
			}
		});

	}

	private void sendVerificationCode() {
		// The button is disabled at once, before the background task starts, so repeated taps
		// cannot queue more requests.
		sendCodeButton.setEnabled(false);
		hintView.setText(buildHintText());
		// The counter is captured here on the UI thread and compared later with the live
		// typeSwitches.
		final int switchCount = typeSwitches;

		appManager.execute(new Runnable() {
			Response<List<Integer>> response;

			@Override
			public void run() {
				// Only one code request runs this block at a time. A type switch during it voids
				// the code through typeSwitches.
				synchronized ("com.hc.hctrader.util.XTraderConstants.TYPE") {
					// The countdown restarts at 60 and ticks once per second. Each tick re-enables
					// the button only at 0, and only if the phone is still valid.
					countdown = 60;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (countdown <= 0) {
								sendCodeButton.setText("获取验证码");
								sendCodeButton.setEnabled(phoneValid);
							} else {
								sendCodeButton.setText("重新获取 " + countdown);
								handler.postDelayed(this, 1000);
							}
							countdown--;
						}
					}, 0);

					// A user name is sent only for account type 1; otherwise null is passed.
					String userId = getAccountType() == 1 ? usernameInput
							.getText().toString() : null;
					response = RemoteApiClient.getInstance().fetchVerificationIds(
							Long.parseLong(phoneInput.getText().toString()),
							userId);
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Example: if switchCount was captured as 2 and the user then switches
							// type, typeSwitches becomes 3. A successful response then still
							// leaves codeSent false.
							codeSent = response.isSuccess() && switchCount == typeSwitches;
						}
					});

					if (!response.isSuccess()) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// the message may carry the seconds already elapsed after a '%'
								String[] parts = response.getMessage().split("%");
								DialogHelper.showMessageDialog(
										ResetPasswordActivity.this, "验证码发送失败",
										parts[0].trim(), null);
								if (parts.length > 1
										&& !TextUtils.isEmpty(parts[1])) {
									// For example, a message of "too frequent%15" shows "too
									// frequent" and sets countdown to 45, so the wait continues
									// from there. Without a seconds part, countdown becomes 0 and
									// the next tick re-enables the button.
									countdown = 60 - Integer.parseInt(parts[1].trim());
								} else {
									countdown = 0;
									hintView.setText("点击“发送验证码”按钮，获取验证码");
								}
							}
						});
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Questions appear only for type 1 after a successful response that
							// lists at least one sequence. In every other case the group is
							// hidden.
							showSecurityQuestions(
									getAccountType() == 1
											&& response.isSuccess()
											&& response.getData() != null
											&& response.getData().size() > 0,
									response.getData());
						}
					});
				}
			}
		});
	}

	private void showSecurityQuestions(boolean show, List<Integer> sequences) {
		if (!show) {
			securityQuestionGroup.setVisibility(View.GONE);
		} else {
			securityQuestionGroup.setVisibility(View.VISIBLE);
			loadSecurityQuestions(sequences);
		}
	}

	private void loadSecurityQuestions(final List<Integer> sequences) {
		// Only the first successful download fills the list. A later call with different sequences
		// leaves the questions unchanged.
		if (!questionsLoaded) {
			appManager.execute(new Runnable() {
				@Override
				public void run() {
					Response<List<Identifier>> response = RemoteApiClient.getInstance()
							.getSecurityQuestions();
					if (response.isSuccess()) {
						questionsLoaded = true;
						securityQuestions.clear();
						for (Identifier id : response.getData()) {
							// Keeps only the questions whose sequence the code request returned,
							// in the order the server lists them.
							if (sequences.contains(id.getSequence())) {
								securityQuestions.add(id);
							}
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								renderSecurityQuestions();
							}
						});
					} else {
						appManager.showMessage(response.getMessage());
					}
				}
			});
		}
	}

	private void renderSecurityQuestions() {
		// Old items and views are removed first, so questionViews always matches the rows shown.
		questionViews.clear();
		securityQuestionGroup.removeAllViews();
		for (Identifier question : securityQuestions) {
			SecurityQuestionItem questionItem = new SecurityQuestionItem(
					question, securityQuestionGroup, this);
			securityQuestionGroup.addView(questionItem.getItemView());
			questionViews.add(questionItem);
		}
	}

	private CharSequence buildHintText() {
		return Html
				.fromHtml(
						"我们已经向您的手机号码:".concat(
								TradeTextFormat
										.colorizeWithHex(
												getResources()
														.getColor(
																R.color.averager_series),
												phoneInput.getText()
														.toString())
										.toString())
								.concat(" 发送了一条验证短信。"));
	}

	/**
	 * The type lives in the intent extra, so it defaults to 0 when no extra was passed.
	 */
	public short getAccountType() {
		return getIntent()
				.getShortExtra(
						"com.hc.hctrader.util.XTraderConstants.TYPE",
						(short) 0);
	}

	private void setAccountType(short type) {
		// Writing the type back to the intent keeps getAccountType in step with the radio
		// selection.
		getIntent().putExtra("com.hc.hctrader.util.XTraderConstants.TYPE", type);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any type change voids a code already sent and empties the code field, so a new code must
		// be requested.
		typeSwitches++;
		codeSent = false;
		codeInput.setText("");

		switch (checkedId) {
		case R.id.simu:
			setAccountType((short) 0);
			usernameGroup.setVisibility(View.GONE);
			securityQuestionGroup.setVisibility(View.GONE);
			updateSubmitState();
			break;
		case R.id.firm:
			setAccountType((short) 1);
			usernameGroup.setVisibility(View.VISIBLE);
			updateSubmitState();
			break;
		}
	}

	private boolean updateSubmitState() {
		boolean usernameValid = usernameInput.getText().toString()
				.matches("[\\d\\w]{1,10}");
		usernameIcon.setImageResource(usernameValid ? R.drawable.ic_yes
				: R.drawable.ic_no);

		phoneValid = phoneInput
				.getText()
				.toString()
				.matches(
						"^[1][358][0-9]{9}$");
		phoneIcon.setImageResource(phoneValid ? R.drawable.ic_yes
				: R.drawable.ic_no);
		// Sending is allowed only while no countdown is running. After a countdown ends, countdown
		// sits at -1, so this condition holds.
		sendCodeButton.setEnabled(phoneValid && countdown <= 0);

		boolean codeValid = codeInput.getText().toString()
				.matches("\\d{6}");
		codeIcon.setImageResource(!codeValid ? R.drawable.ic_no
				: R.drawable.ic_yes);

		// The value stays true when there are no question views, so an empty question list never
		// blocks the form.
		boolean questionsValid = true;
		for (SecurityQuestionItem item : questionViews) {
			questionsValid &= item.isAnswerValid();
		}

		// simulated accounts need neither a user name nor security answers
		boolean formValid = getAccountType() == 0
				|| (!securityQuestionGroup.isShown() || questionsValid)
				&& usernameValid;
		// usernameValid is reused to hold the overall result: phone, code and form checks
		// together.
		usernameValid = phoneValid && codeValid && formValid;

		// The button is enabled only when a code was sent for the current type and every check
		// passes.
		resetButton.setEnabled(!codeSent || !usernameValid ? false : true);
		return usernameValid;
	}

	@Override
	public void onAnswerChanged() {
		updateSubmitState();
	}

	private SMSBroadcastReceiver smsReceiver;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check guards against the case where onCreate failed before registerSmsReceiver
		// ran.
		if (smsReceiver != null) {
			unregisterReceiver(smsReceiver);
		}
	}

	private void registerSmsReceiver() {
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
			for (final Object p : pdusObj) {
				SmsMessage sms = SmsMessage.createFromPdu((byte[]) p);
				sb.append(sms.getMessageBody());
			}
			// The code must be bounded by non-word characters. For example, "code:123456." yields
			// 123456, while a code directly after a letter, or at the start or end of the body, is
			// not matched.
			final Matcher m = Pattern.compile("\\W(\\d{6})\\W").matcher(sb.toString());
			if (m.find()) {
				if (codeInput != null) {
					codeInput.setText(m.group(1));
					codeInput.setSelection(codeInput.getText().length());
				}
			}
		}
	}

	private class ValidationWatcher implements TextWatcher {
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
			// This covers the user name, phone and code fields. Answer edits reach the same check
			// through onAnswerChanged.
			updateSubmitState();
		}
	}
}
