/*
 * Serves as a base for registration screens. It inflates a shared layout with a next button, gets
 * the subclass's content view from createContentView, adds it to the container, and then calls
 * onViewsReady. The next button calls submitRegister. A static list holds each instance from
 * construction until onDestroy, so finishAll can close them together. Regex-based field validation
 * that also sets error text is shared here.
 */
package com.hc.hctrader.module.register;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.hc.hctrader.BaseActivity;
import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.List;

public abstract class RegisterBaseActivity extends BaseActivity {

	private Button nextButton;
	private TextView titleView;
	private TextView lastView;
	/**
	 * Filled by the constructor and emptied by onDestroy or finishAll. Being static, it spans
	 * every registration screen.
	 */
	private static List<FragmentActivity> activities = new ArrayList<FragmentActivity>();
	
	public RegisterBaseActivity() {
		activities.add(this);
	}
	
	/**
	 * After each activity's finish call the list is cleared. Each later onDestroy then removes
	 * from an already empty list.
	 */
	protected void finishAll(){
		for(FragmentActivity activity:activities){
			activity.finish();
		}
		activities.clear();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		activities.remove(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_base);
		// setupViews runs inside onCreate, so subclass views are bound in createContentView before
		// onViewsReady uses them.
		setupViews();
	}
	
	protected short getRegisterType(){
		// Falls back to 0 when the extra is absent; 1 shows the "实盘" title in initPage.
		return getIntent().getShortExtra("com.hc.hctrader.util.XTraderConstants.TYPE", (short) 0);
	}

	@Override
	protected void initPage() {
		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.actionbar_register);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		View contentView = actionBar.getCustomView();
		titleView = (TextView) contentView.findViewById(R.id.title);
		String text = "注册:模拟";
		if(getRegisterType()==1){
			text = "注册:实盘";
		}
		titleView.setText(text);
		lastView = (TextView)contentView.findViewById(R.id.last);
	}

	private void setupViews() {
		nextButton = (Button) findViewById(R.id.next);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitRegister();
			}
		});
		ViewGroup container = (ViewGroup) findViewById(R.id.container);
		View contentView = createContentView(LayoutInflater.from(this), container);
		if(contentView != null){
			container.addView(contentView);
		}
		onViewsReady();
	}
	
	protected void onViewsReady(){
		
	}

	public void back(View v) {
		finish();
		overridePendingTransition(R.anim.register_left_in, R.anim.register_right_exit);
	}
	
	protected void submitRegister(){}

	protected void setTitleText(CharSequence text){
		titleView.setText(text);
	}
	
	protected void setNextText(CharSequence text){
		nextButton.setText(text);
	}
	
	protected void setLastText(CharSequence text){
		lastView.setText(text);
	}
	
	protected void setNextEnabled(boolean enabled){
		nextButton.setEnabled(enabled);
	}
	
	/**
	 * The empty check runs first, so an empty field gets emptyError. String.matches must cover the
	 * whole text, so "1234567" fails "\d{6}".
	 */
	protected boolean validateField(TextView field, String pattern, String emptyError, String invalidError){
		if(isFieldEmpty(field)){
			field.setError(emptyError);
			return false;
		}
		if(!matchesField(field, pattern)){
			field.setError(invalidError);
			return false;
		}
		return true;
	}
	
	protected boolean isFieldEmpty(TextView field) {
		return TextUtils.isEmpty(field.getText().toString());
	}

	private boolean matchesField(TextView field, String pattern) {
		return field.getText().toString().matches(pattern);
	}

	protected abstract View createContentView(LayoutInflater layoutInflater, ViewGroup container);
}
