/*
 * Changes the account's phone number in two steps. The first step depends on whether the launching
 * intent carries the "phonenombermodificationactiivty.type" extra: with it, the user answers three
 * stored security questions; without it, a code is sent to the old phone at once and the user
 * enters it. When either check succeeds, the shared next button is relabelled "确认" and the
 * new-phone section is shown. That label then acts as the step flag that isInputValid, the text
 * watcher and onClick read. Network calls run through appManager.execute, and UI changes are
 * posted back through handler.
 */
package com.hc.hctrader.module.preferences;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hc.hctrader.BaseActivity;
import com.hc.hctrader.module.custom.DialogHelper;
import com.lk.jgjtrader.R;
import com.lk.api.RemoteApiClient;
import com.lk.model.Identifier;
import com.lk.model.Response;

import java.util.List;

public class PhoneNomberModificationActivity extends BaseActivity implements
		View.OnClickListener {

	/** 密保问题答案 */
	private static final int ACTION_CHECK_ANSWER = 2;

	/** 验证旧手机号 */
	private static final int ACTION_CHECK_OLD_PHONE = 1;

	/** 原手机号码验证输入框 */
	private EditText oldPhoneCodeEdit;

	/** 旧手机号码验证按钮 */
	private Button sendOldCodeButton;

	/** 密保问答输入框 */
	private EditText answer1Edit, answer2Edit, answer3Edit;

	/** 下一步按钮 */
	private Button exitButton;

	/** 新手机号码验证按钮 */
	private Button sendNewCodeButton;

	/** 通过原手机号码修改手机号 */
	private LinearLayout registerPhoneLayout;

	/** 第二步 */
	private LinearLayout stepTwoLayout;

	/** 通过密保问题修改手机号 */
	private LinearLayout securityQuestionLayout;

	/** 当前进行的验证步骤 */
	private int verifyStep = 0;

	/** 新手机号输入框 */
	private EditText newPhoneEdit;

	/** 新手机验证码输入框 */
	private EditText newPhoneCodeEdit;

	/** 重新获取验证码倒计时 */
	private int oldCountdown, newCountdown;

	/** 密保问题 */
	private TextView question1View, question2View, question3View;

	/** 保存的密码问题的索引值 */
	private int[] questionIndexes;

	/**
	 * bindViews must run before updateStepVisibility, because the latter reads the layout fields
	 * and, on the old-phone path, already starts sending a code.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_nomber_modification);
		bindViews();
		updateStepVisibility();
	}

	@Override
	protected void initPage() {
		// Replaces the default title with a custom action bar; its back button is routed to
		// onClick, which closes the screen.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_setting);
		ImageButton backImageButton = (ImageButton) findViewById(R.id.actionbar_settlement_back);
		TextView titleTextView = (TextView) findViewById(R.id.actionbar_query_title_text);
		backImageButton.setOnClickListener(this);
		titleTextView.setText(getResources().getString(
				R.string.phote_number_modification));
	}

	/**
	 * 绑定View
	 */
	private void bindViews() {
		registerPhoneLayout = (LinearLayout) findViewById(R.id.by_register_phote_number);
		oldPhoneCodeEdit = (EditText) findViewById(R.id.edit_old_phone_validation_code);
		sendOldCodeButton = (Button) findViewById(R.id.btn_send_old_phote_validation_code);

		securityQuestionLayout = (LinearLayout) findViewById(R.id.by_answer_security_question);
		question1View = (TextView) findViewById(R.id.tv_question1);
		answer1Edit = (EditText) findViewById(R.id.et_answer1);
		question2View = (TextView) findViewById(R.id.tv_question2);
		answer2Edit = (EditText) findViewById(R.id.et_answer2);
		question3View = (TextView) findViewById(R.id.tv_question3);
		answer3Edit = (EditText) findViewById(R.id.et_answer3);

		stepTwoLayout = (LinearLayout) findViewById(R.id.phote_number_modification_step_2);
		newPhoneEdit = (EditText) findViewById(R.id.edit_new_phone);
		sendNewCodeButton = (Button) findViewById(R.id.btn_send_new_phote_validation_code);
		newPhoneCodeEdit = (EditText) findViewById(R.id.edit_new_phone_validation_code);
		exitButton = (Button) findViewById(R.id.phote_nomber_modification_exit);
		// The next button stays disabled until the shared text watcher finds the current step's
		// input valid.
		exitButton.setEnabled(false);

		sendOldCodeButton.setOnClickListener(this);
		sendNewCodeButton.setOnClickListener(this);
		exitButton.setOnClickListener(this);
		// Sending a code to the new phone is unlocked only by the watcher, and only once the label
		// is "确认" and a valid number is typed.
		sendNewCodeButton.setEnabled(false);

		// One watcher is shared by all six fields, so any edit re-evaluates the whole form for
		// whichever step is active.
		PhoneNumberTextWatcher textWatcher = new PhoneNumberTextWatcher();
		answer1Edit.addTextChangedListener(textWatcher);
		answer2Edit.addTextChangedListener(textWatcher);
		answer3Edit.addTextChangedListener(textWatcher);
		oldPhoneCodeEdit.addTextChangedListener(textWatcher);
		newPhoneCodeEdit.addTextChangedListener(textWatcher);
		newPhoneEdit.addTextChangedListener(textWatcher);
	}

	/**
	 * 检查输入是否合法
	 */
	private Boolean isInputValid() {
		// Picks the fields to check from the intent extra and the button label. On the security
		// path before verification, all three answers must be non-empty. Once the label is "确认",
		// the new code must be non-empty and the phone must match. Otherwise, only the old-phone
		// code must be non-empty.
		Boolean inputValid = false;
		// 密保问题
		if (getIntent().getStringExtra(
				"phonenombermodificationactiivty.type") != null
				&& !exitButton.getText().equals("确认")) {
			String answer1 = answer1Edit.getText().toString();
			String answer2 = answer2Edit.getText().toString();
			String answer3 = answer3Edit.getText().toString();
			// matches needs the whole string to fit, so ".{1,}" means at least one character with
			// no line break.
			inputValid = answer1.matches(".{1,}") && answer2.matches(".{1,}")
					&& answer3.matches(".{1,}");
		} else {
			if (exitButton.getText().equals("确认")) {
				String verifyCode = newPhoneCodeEdit.getText().toString();
				String phone = newPhoneEdit.getText().toString();
				// This is stricter than isNewPhoneValid: the second digit must be 3, 5 or 8, so
				// "13812345678" passes and "12812345678" fails.
				inputValid = verifyCode.matches(".{1,}")
						&& phone.matches("^[1][358][0-9]{9}$");
			} else {
				String verifyCode = oldPhoneCodeEdit.getText().toString();
				inputValid = verifyCode.matches(".{1,}");
			}
		}
		return inputValid;
	}

	/**
	 * 监测新手机号输入是否合法
	 * 
	 */
	private boolean isNewPhoneValid() {
		String newPhone = newPhoneEdit.getText().toString();
		// Any 11 digits starting with 1 pass, e.g. "12812345678"; that unlocks sending a code but
		// not the confirm button.
		return newPhone.matches("^[1][0-9]{10}$");
	}

	/**
	 * 根据修改方式更新显示
	 */
	private void updateStepVisibility() {
		// Only the presence of the extra is tested; its value is never read.
		if (getIntent().getStringExtra(
				"phonenombermodificationactiivty.type") != null) {// 密保问题
			registerPhoneLayout.setVisibility(View.GONE);
			stepTwoLayout.setVisibility(View.GONE);
			securityQuestionLayout.setVisibility(View.VISIBLE);
			loadSecurityQuestions();
		} else { // 通过原手机验证
			registerPhoneLayout.setVisibility(View.VISIBLE);
			stepTwoLayout.setVisibility(View.GONE);
			securityQuestionLayout.setVisibility(View.GONE);
			// On the old-phone path the code is sent as soon as the screen opens, which also
			// starts the countdown and sets verifyStep.
			sendOldPhoneCode();

		}
	}

	/**
	 * 获取密保列表
	 */
	private void loadSecurityQuestions() {
		// 读取保存的密保问题的索引值
		questionIndexes = appManager.checkSession(this).getSettings().getLevels();
		// questionIndexes is read on the calling thread before the request; it holds the positions
		// of the user's three questions in the server's list.
		appManager.execute(new Runnable() {
			@Override
			public void run() {
				final Response<List<Identifier>> response = RemoteApiClient
						.getInstance().getSecurityQuestions();
				if (response.isSuccess()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Each label is filled when its stored index equals the list position.
							// With indexes {2, 0, 5}, item 0 goes to question2View, item 2 to
							// question1View and item 5 to question3View. If the indexes are null
							// or not exactly three, no label is set.
							for (int i = 0; i < response.getData().size(); i++) {
								if (questionIndexes != null) {
									if (questionIndexes.length == 3) {
										if (questionIndexes[0] == i) {
											question1View.setText(response
													.getData().get(i).getName());
										}
										if (questionIndexes[1] == i) {
											question2View.setText(response
													.getData().get(i).getName());
										}
										if (questionIndexes[2] == i) {
											question3View.setText(response
													.getData().get(i).getName());
										}
									}
								}

							}
						}
					});
				} else
					appManager.showMessage(response.getMessage());
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send_old_phote_validation_code:
			sendOldPhoneCode();
			break;
		case R.id.btn_send_new_phote_validation_code:
			sendNewPhoneCode();
			break;
		case R.id.phote_nomber_modification_exit:
			// A "确认" label means the first step has passed, so this click submits the new number
			// and closes the screen.
			if (exitButton.getText().toString().equals("确认")) {
				changePhoneNumber();
				finish();
			} else {
				// verifyStep is 1 after sendOldPhoneCode. On the security path it is still 0
				// before the first answer check, so the else branch runs.
				if (verifyStep == ACTION_CHECK_OLD_PHONE) {
					verifyOldPhoneCode();
				} else {
					verifySecurityAnswers();
				}
			}
			break;
		case R.id.actionbar_settlement_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 判断输入是否合法,检查并显示下一步按钮的状态，监测新手机号输入框中输入是否合法，显示新手机重新获得验证码按钮的状态
	 * 
	 */
	private class PhoneNumberTextWatcher implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// In the confirm step, the send button also waits for the running countdown to reach
			// zero.
			exitButton.setEnabled(isInputValid());
			if (exitButton.getText().toString().equals("确认")) {
				sendNewCodeButton.setEnabled(isNewPhoneValid()
						&& newCountdown <= 0);
			}
		}
	}

	/**
	 * 检测密保问题答案是否正确
	 * 
	 */
	private void verifySecurityAnswers() {
		// Stops before the request if fewer than three stored question indexes exist.
		if (questionIndexes == null || questionIndexes.length < 3) {
			appManager.showMessage("未设置密保问题");
			return;
		}
		// verifyStep becomes 2 before the request and is sent with it, so later clicks keep taking
		// the security-answer branch.
		verifyStep = ACTION_CHECK_ANSWER;
		appManager.execute(new Runnable() {

			@Override
			public void run() {
				Response<Object> response = RemoteApiClient

				.getInstance().verifySecurityQuestions(
						appManager
								.checkSession(PhoneNomberModificationActivity.this),
						verifyStep, questionIndexes[0],
						answer1Edit.getText().toString(),
						questionIndexes[1],
						answer2Edit.getText().toString(),
						questionIndexes[2],
						answer3Edit.getText().toString());
				if (response.isSuccess()) {
					appManager.showMessage("密保问题验证成功");
					// On success the UI switches to step two. The button is disabled because the
					// new fields start empty.
					handler.post(new Runnable() {
						@Override
						public void run() {
							exitButton.setEnabled(false);
							exitButton.setText("确认");
							stepTwoLayout.setVisibility(View.VISIBLE);
							registerPhoneLayout.setVisibility(View.GONE);
							securityQuestionLayout.setVisibility(View.GONE);
						}
					});
				} else {
					appManager.showMessage(response.getMessage());
				}
			}
		});
	}

	/**
	 * 旧手机号码发送验证短信
	 */
	private void sendOldPhoneCode() {
		// The button is re-enabled only by the countdown ticker below.
		sendOldCodeButton.setEnabled(false);
		verifyStep = ACTION_CHECK_OLD_PHONE;
		appManager.execute(new Runnable() {
			@Override
			public void run() {
				// 倒计时
				oldCountdown = 60;
				// The ticker runs on handler and reposts itself every 1000 ms. Starting from 60,
				// it shows "重新获取 60" down to "重新获取 1". On the next tick the counter is 0, so the
				// button is restored, and the counter ends at -1.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (oldCountdown <= 0) {
							sendOldCodeButton.setText("获取验证码");
							sendOldCodeButton.setEnabled(true);
						} else {
							sendOldCodeButton.setText("重新获取 "
									+ oldCountdown);
							handler.postDelayed(this, 1000);
						}
						oldCountdown--;
					}
				}, 0);
				// The countdown already runs before this request returns, so a failed send still
				// locks the button for the full minute.
				Response<Object> response = RemoteApiClient.getInstance()
						.sendSecurityCode(
								appManager
										.checkSession(PhoneNomberModificationActivity.this),
								verifyStep);
				if (!response.isSuccess()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Only the text before the first "%" is shown, e.g. "busy % 12"
							// becomes "busy".
							String[] messages = response.getMessage().split("%");
							DialogHelper.showMessageDialog(PhoneNomberModificationActivity.this, "验证码发送失败",
									messages[0].trim(), null);
						}
					});
				}
			}
		});
	}

	/**
	 * 检查原手机号的验证码是否正确
	 */
	private void verifyOldPhoneCode() {
		appManager.execute(new Runnable() {
			@Override
			public void run() {
				// Checks the typed code against the session; success advances to step two exactly
				// as the security-answer path does.
				Response<Object> response = RemoteApiClient

				.getInstance().verifyCode(

						appManager
								.checkSession(PhoneNomberModificationActivity.this),
						oldPhoneCodeEdit.getText().toString());
				if (response.isSuccess()) {
					appManager.showMessage("验证码验证成功");
					handler.post(new Runnable() {
						@Override
						public void run() {
							exitButton.setEnabled(false);
							exitButton.setText("确认");
							stepTwoLayout.setVisibility(View.VISIBLE);
							registerPhoneLayout.setVisibility(View.GONE);
							securityQuestionLayout.setVisibility(View.GONE);
						}
					});
				} else {
					appManager.showMessage(response.getMessage());
				}
			}

		});
	}

	/**
	 * 新手机号码发送验证短信
	 * 
	 */
	private void sendNewPhoneCode() {
		// Same countdown as for the old phone.
		sendNewCodeButton.setEnabled(false);
		appManager.execute(new Runnable() {
			@Override
			public void run() {
				// 倒计时
				newCountdown = 60;
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (newCountdown <= 0) {
							sendNewCodeButton.setText("获取验证码");
							// At the end of the countdown, the button is re-enabled only if the
							// number typed now is still valid.
							sendNewCodeButton.setEnabled(isNewPhoneValid());
						} else {
							sendNewCodeButton
									.setText("重新获取 " + newCountdown);
							handler.postDelayed(this, 1000);
						}
						newCountdown--;
					}
				}, 0);
				// The code is requested for whatever number is in the field when the worker runs.
				Response<Object> response = RemoteApiClient.getInstance()
						.requestVerificationCode(
								appManager
										.checkSession(PhoneNomberModificationActivity.this),
										newPhoneEdit.getText().toString());
				if (!response.isSuccess()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							String[] messages = response.getMessage().split("%");
							DialogHelper.showMessageDialog(PhoneNomberModificationActivity.this, "验证码发送失败",
									messages[0].trim(), null);
						}
					});
				}
			}
		});
	}

	/**
	 * 修改手机号
	 * 
	 */
	private void changePhoneNumber() {
		appManager.execute(new Runnable() {
			@Override
			public void run() {
				// Submits the new number with its code. Only a message reports the outcome,
				// because the screen is closed right after this call starts.
				final Response<Object> response = RemoteApiClient

				.getInstance().verifyVerificationCode(

						appManager
								.checkSession(PhoneNomberModificationActivity.this),
						newPhoneEdit.getText().toString(),
						newPhoneCodeEdit.getText().toString());
				if (response.isSuccess()) {
					appManager.showMessage("修改成功");
				} else {
					appManager.showMessage(response.getMessage());
				}
			}
		});

	}

}
