package com.hc.hctrader;

import android.support.v4.app.Fragment;

import com.hc.hctrader.base2.AppSettings;

/**
 * 此类描述的是：基础FRAGMENT
 * Holds the app-wide settings for its subclasses and reports when the page becomes visible to the
 * user (resumed and not hidden) and when it stops being visible; the two hooks always alternate.
 */
public class BaseFragment extends Fragment {

	protected AppSettings app = AppSettings.getInstance();

	private boolean fragmentVisible;

	/**
	 * 刷新当前页面；子类按需覆盖
	 */
	public void refresh() {
	}

	/**
	 * 页面对用户可见
	 */
	protected void onFragmentVisible() {
	}

	/**
	 * 页面对用户不可见
	 */
	protected void onFragmentHidden() {
	}

	@Override
	public void onResume() {
		super.onResume();
		dispatchVisibility(!isHidden() && getUserVisibleHint());
	}

	@Override
	public void onPause() {
		super.onPause();
		dispatchVisibility(false);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (isResumed()) {
			dispatchVisibility(!hidden && getUserVisibleHint());
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isResumed()) {
			dispatchVisibility(isVisibleToUser && !isHidden());
		}
	}

	private void dispatchVisibility(boolean visible) {
		if (visible == fragmentVisible) {
			return;
		}
		fragmentVisible = visible;
		if (visible) {
			onFragmentVisible();
		} else {
			onFragmentHidden();
		}
	}
}
