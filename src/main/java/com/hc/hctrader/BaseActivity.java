/*
 * Base screen the app's activities extend. onCreate runs the subclass page and action-bar hooks,
 * registers with the AppSettings singleton and tints the status bar. Start and stop add this
 * activity to AppSettings' activity list and remove it again, and notify PushController. Resume
 * and pause keep the screen on only while the activity is in the foreground.
 */
package com.hc.hctrader;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.push.PushController;
import com.hc.hctrader.util.InstrumentUtil;
import com.lk.jgjtrader.R;

/**
 * 此类描述的是：基础ACTIVITY
 */
public class BaseActivity extends FragmentActivity {

	public Handler handler;
	public AppSettings appManager;
	protected Resources resources;

    private InstrumentUtil statusBarTint;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both hooks run before appManager, handler and resources are assigned, so an override
		// must not use those fields.
		initPage();
		initActionBar();
		appManager = AppSettings.getInstance();
		appManager.addActivity(this);
		handler = new Handler();
		resources = getResources();
		setupStatusBar(this);
	}

    /**
     * 子类初始化页面的入口
     */
    protected void initPage(){
    };

    /**
     * 子类设置ActionBar的入口
     */
    protected void initActionBar(){
    }

    public void setupStatusBar(Activity activity){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucent(activity, true);
        }
        statusBarTint = new InstrumentUtil(activity);
        // enable status bar tint
        statusBarTint.setTintEnabled(true);
        // set a custom tint color
        statusBarTint.setTintColorRes(R.color.theme_blue);

    }

    protected InstrumentUtil getStatusBarTint(){
        return statusBarTint;
    }

    @TargetApi(19)
    protected void setTranslucent(Activity activity, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // OR sets the translucent-status bit and AND with its complement clears it. Other window
        // flags keep their values, and setAttributes applies the change.
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }


	@Override
	protected void onStart() {
		super.onStart();
		// This add is paired with the removal in onStop, so the list holds only started
		// activities. BaseBizActivity tests its size after stopping.
		AppSettings.getInstance().getActivityList().add(this);
        PushController.getInstance().onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
        AppSettings.getInstance().getActivityList().remove(this);
        PushController.getInstance().onStop();
	}

	@Override
	protected void onResume(){
		super.onResume();
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
	}
	
	@Override
	protected void onDestroy() {
		try {
			// Exceptions from the framework teardown are swallowed so that the removeActivity call
			// below still runs.
			super.onDestroy();
		} catch (Exception e) {  }
		AppSettings.getInstance().removeActivity(this);
	}

	/**
	 * 切换Acitivity 
	 * 
	 * @param data
	 */
	protected void launchActivity(Class<?> targetActivity, Bundle data) {
		Intent intent = new Intent(this, targetActivity);
		// Extras are copied only when a bundle is given; the one-argument overload passes null.
		if (data != null) {
			intent.putExtras(data);
		}
		startActivity(intent);
	}

	/**
	 * 切换Acitivity
	 */
	protected void launchActivity(Class<?> targetActivity) {
		launchActivity(targetActivity, null);
	}
	
}
