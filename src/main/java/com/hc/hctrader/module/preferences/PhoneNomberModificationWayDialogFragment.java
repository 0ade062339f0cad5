/*
 * A dialog for choosing how to verify before changing the phone number. Both options open
 * PhoneNomberModificationActivity and dismiss the dialog. The security-question option adds the
 * "phonenombermodificationactiivty.type" extra, which the activity tests only for presence. The
 * close button just dismisses. onStart widens the window to 90% of the screen.
 */
package com.hc.hctrader.module.preferences;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lk.jgjtrader.R;

public class PhoneNomberModificationWayDialogFragment extends DialogFragment implements View.OnClickListener{
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		// The title feature is requested before the view is returned, while the dialog can still
		// accept it.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.dialog_phono_nomber_modification_way,null);
		    
		bindClickListener(view);
		return view;

	}

	/**
	 * 绑定监听器
	 * 
	 * @param view
	 */
	private void bindClickListener(View view) {

		LinearLayout byOldPhoneNomber = (LinearLayout)view.findViewById(R.id.by_old_register_phone_number);
		LinearLayout byById = (LinearLayout)view.findViewById(R.id.by_security_question);
		Button btnExit  = (Button)view.findViewById(R.id.phone_nomber_modification_exit);
		
		byOldPhoneNomber.setOnClickListener(this);
        byById.setOnClickListener(this);
		btnExit.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		// 通过旧手机验证
		case R.id.by_old_register_phone_number: 
			Intent intent1 = new Intent(getActivity(),  PhoneNomberModificationActivity.class);
			startActivity(intent1);
			dismiss();
			break;
		// 通过密保问题
		case R.id.by_security_question:   
			Intent intent2 = new Intent(getActivity(),  PhoneNomberModificationActivity.class);
			// The value repeats the key; the activity checks only that the extra is present.
			intent2.putExtra("phonenombermodificationactiivty.type","phonenombermodificationactiivty.type");
			startActivity(intent2);
			dismiss();
			break;
		// 关闭
		case R.id.phone_nomber_modification_exit: 
			dismiss();
			break;
		}
	}


	@Override
	public void onStart() {
		super.onStart();
		DisplayMetrics dm = new DisplayMetrics();
		Activity activity = getActivity();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Width is 90% of the display's pixels, e.g. 1080 px gives 972; height wraps the content.
		getDialog().getWindow().setLayout(
				(int) (dm.widthPixels * 0.9),
				ViewGroup.LayoutParams.WRAP_CONTENT);

	}

}
