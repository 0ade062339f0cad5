/*
 * Base for business screens. Volume keys adjust media audio, and each start attaches this activity
 * to AppSettings. Once no started activity remains, AppSettings is released and marked online.
 */
package com.hc.hctrader;

import android.media.AudioManager;
import android.os.Bundle;

/**
 * 此类描述的是：业务页面基础ACTIVITY
 */
public class BaseBizActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onStart() {
		super.onStart();
		appManager.attachContext(this);
		appManager.disconnect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// 所有页面都已停止时释放
		if (appManager.getActivityList().size() ==  0) {
			appManager.release();
			appManager.setOnline(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
