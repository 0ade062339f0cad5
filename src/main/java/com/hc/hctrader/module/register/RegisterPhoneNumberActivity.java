/*
 * Collects the phone number and account type for the first registration step. Text changes drive
 * validation, and validation drives both the clear icon and the Next state. bindViews runs from
 * createContentView, and onViewsReady then sets the initial state. On submit, the incoming intent
 * is forwarded to RegisterActivity with the phone and type added. For the type tied to R.id.firm,
 * a risk agreement dialog must be confirmed before moving on.
 */
package com.hc.hctrader.module.register;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.hc.hctrader.module.general.Callback;
import com.hc.hctrader.module.general.RiskAgreementDialog;
import com.lk.api.RemoteApiClient;
import com.lk.jgjtrader.R;

public class RegisterPhoneNumberActivity extends RegisterBaseActivity {

	private RadioGroup typeGroup;
	private EditText phoneInput;
	private ImageView clearButton;

	@Override
	protected View createContentView(LayoutInflater inflater,
			ViewGroup container) {
		// The layout is inflated without attaching it to the container, because the base class
		// receives the returned view and places it.
		View view = inflater.inflate(R.layout.layout_register_phone, container,
				false);
		// Binding happens before the view is returned, so every field is set by the time
		// onViewsReady runs.
		bindViews(view);
		return view;
	}

	private void bindViews(View view) {
		typeGroup = (RadioGroup) view.findViewById(R.id.rg);
		phoneInput = (EditText) view.findViewById(R.id.et);

		phoneInput.addTextChangedListener(new TextWatcher() {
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
				// The watcher reads clearButton, which is assigned further down in bindViews. That
				// is fine because the watcher only fires on later text edits, after binding has
				// finished.
				if (s.toString().length() > 0) {
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.INVISIBLE);
				}

				// The same check that enables Next also chooses the icon. For example,
				// "13800000000" shows ic_yes, while "12000000000" or a ten-digit entry shows
				// ic_no.
				boolean isPhoneValid = isPhoneValid();
				setNextEnabled(isPhoneValid);
				clearButton
						.setImageResource(isPhoneValid ? R.drawable.ic_yes
								: R.drawable.ic_no);
			}
		});

		clearButton = (ImageView) view.findViewById(R.id.clear);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged again with empty input. That hides the
				// icon and disables Next.
				phoneInput.setText("");
			}
		});
	}

	@Override
	protected void onViewsReady() {
		// Next starts disabled because the phone field begins empty and has not been validated
		// yet.
		setNextEnabled(false);

		this.setTitleText("填写手机号码");
		this.setLastText("");
		// A register type of 1 preselects the firm button, and any other value preselects the simu
		// button.
		typeGroup.check(getRegisterType() == 1 ? R.id.firm : R.id.simu);
	}

	@Override
	protected void submitRegister() {
		// The incoming intent is reused rather than replaced, so extras set by earlier steps
		// travel on to RegisterActivity along with the new ones.
		final Intent intent = getIntent();
		intent.setClass(getApplicationContext(), RegisterActivity.class);
		// The phone is stored as a long, so it holds only the eleven digits that isPhoneValid
		// accepts.
		intent.putExtra("com.hc.hctrader.RegisterBaseActivity.PHONE",
				Long.parseLong(phoneInput.getText().toString()));
		// The type is written as a short, 1 for firm and 0 otherwise. Readers of this extra must
		// use getShortExtra.
		intent.putExtra(
				"com.hc.hctrader.util.XTraderConstants.TYPE",
				typeGroup.getCheckedRadioButtonId() == R.id.firm ? (short) 1
						: (short) 0);

		if (typeGroup.getCheckedRadioButtonId() == R.id.firm) {
			RiskAgreementDialog dlg = new RiskAgreementDialog();
			Bundle args = new Bundle();
			args.putString("RiskAgreementDialog.title",
					getString(R.string.register_title));
			args.putString("RiskAgreementDialog.message.url", RemoteApiClient
					.getInstance().getRegisterAgreementUrl());
			args.putBoolean("RiskAgreementDialog.always_show", true);
			// The callback goes into the Bundle through putSerializable, which is why it declares
			// a serialVersionUID.
			args.putSerializable("RiskAgreementDialog.confirm_callback",
					new Callback<Boolean>() {
						private static final long serialVersionUID = -3869056667857362571L;

						@Override
						public void onResult(Boolean data) {
							// Only a confirmed agreement starts the next screen. onCancel does
							// nothing, so the user stays on this page.
							startActivity(intent);
						}

						@Override
						public void onCancel() {
						}

					});
			dlg.setArguments(args);
			dlg.show(getSupportFragmentManager(), null);

		} else {
			startActivity(intent);
		}
	}

	private boolean isPhoneValid() {
		// The pattern accepts exactly 11 digits: a 1, then one of 3, 5, 7 or 8, then nine more
		// digits. The two strings are the messages for empty input and for a badly formatted
		// number.
		return validateField(phoneInput,
				"^[1][3578][0-9]{9}$", "请输入手机号",
				"手机号格式错误!");
	}

}
