/*
 * Provides the nickname step of a multi-screen registration flow built on RegisterBaseActivity.
 * Each edit toggles the clear button and re-validates the nickname to enable Next. On submit it
 * reuses the incoming intent, adds the nickname, and forwards to the invitation-code screen for
 * register type 1 or the validation screen otherwise, carrying earlier extras along.
 */
package com.hc.hctrader.module.register;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lk.jgjtrader.R;

public class RegisterNicknameActivity extends RegisterBaseActivity {
	private EditText nicknameET;
	private View clearButton;
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		View v=inflater.inflate(R.layout.layout_register_nickname,container,false);
		
		nicknameET = (EditText)v.findViewById(R.id.et);
		nicknameET.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(s.toString().length() > 0){
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.INVISIBLE);
				}
				// Next follows validity after every edit: 1 to 10 digits, word characters or CJK
				// ideographs.
				setNextEnabled(checkNickname());
			}
		});
		clearButton = v.findViewById(R.id.clear);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nicknameET.setText("");
			}
		});
		return v;
	}

	@Override
	protected void submitRegister() {
		
		Intent intent;
		Class<?> toClazz;
		if(getRegisterType() == 1){
			toClazz = RegisterInvitationCodeActivity.class;
		} else {
			toClazz = RegisterValidationActivity.class;
		}
		
		// Reusing getIntent keeps every extra set by earlier steps; only the target class and the
		// nickname are changed.
		intent = getIntent();
		intent.setClass(getApplicationContext(), toClazz);
		intent.putExtra("com.hc.hctrader.RegisterBaseActivity.NICKNAME", nicknameET.getText().toString());
		startActivity(intent);
	}

	@Override
	protected void onViewsReady() {
		// Next starts disabled until a valid nickname is typed.
		setNextEnabled(false);
		setLastText("填写手机号码");
		setTitleText("填写昵称");
	}
	
	private boolean checkNickname() {
		return validateField(nicknameET, "[\\d\\w[一-龥]]{1,10}", "请输入昵称", "昵称只能是数字或字母或者汉字极其组合,长度大于0小于等于10.");
	}
	
}
