/*
 * Builds the query menu of six tappable rows and sends each tap to a result screen. onAttach
 * requires the hosting activity to implement the empty QueryHost interface. onCreateView inflates
 * the layout and registers this fragment as the click listener for every row, so onClick decides
 * by view id. Four rows open QueryActivity with two int flags, and two rows open their own
 * activities. The InstrumentInfo methods return fixed values: a label, a string resource, a
 * drawable resource and a kind number.
 */
package com.hc.hctrader.module.query;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.hc.hctrader.BaseFragment;
import com.hc.hctrader.module.general.InstrumentInfo;
import com.hc.hctrader.module.query.mvp.QueryActivity;
import com.lk.jgjtrader.R;

public class QueryFragment extends BaseFragment implements View.OnClickListener, InstrumentInfo {

	public interface QueryHost {
	}

	private QueryHost host;

	@Override
	public void onAttach(Activity activity) {
		// The check runs before super.onAttach, so a host without QueryHost fails at attach time
		// with a ClassCastException whose message is the activity's toString followed by a
		// localized string.
		if ((!(activity instanceof QueryFragment.QueryHost)))
			throw new ClassCastException(activity.toString()+ getResources().getString(R.string.query_fragment_classcast));
		this.host = ((QueryFragment.QueryHost) activity);
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		// The layout is inflated with a null parent, so the root's XML layout params are not
		// resolved against the container; the framework attaches the returned view.
		View view = inflater.inflate(R.layout.fragment_query, null);
		LinearLayout query_order_present = (LinearLayout) view.findViewById(R.id.query_order_present);
		LinearLayout query_order_history = (LinearLayout) view.findViewById(R.id.query_order_history);
		LinearLayout query_trade_present = (LinearLayout) view.findViewById(R.id.query_trade_present);
		LinearLayout query_trade_history = (LinearLayout) view.findViewById(R.id.query_trade_history);
		LinearLayout query_capital_change = (LinearLayout) view.findViewById(R.id.query_capital_change);
		LinearLayout query_settle = (LinearLayout) view.findViewById(R.id.query_settle);
		query_settle.setOnClickListener(this);
		query_order_present.setOnClickListener(this);
		query_order_history.setOnClickListener(this);
		query_trade_present.setOnClickListener(this);
		query_trade_history.setOnClickListener(this);
		query_capital_change.setOnClickListener(this);
		return view;
	}


	// 监听所有的点击事件
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		// 监听委托当前的点击事件
		case R.id.query_order_present:// 当前委托
			// The first flag is 1 for order rows and 0 for trade rows, and the second is 0 for
			// present rows and 1 for history rows; for example, the order history row calls start
			// with 1 and 1.
			QueryActivity.start(getActivity(), 1, 0);
			break;

		// 监听成交当前的点击事件
		case R.id.query_trade_present:// 当前成交
			QueryActivity.start(getActivity(), 0, 0);
			break;

		// 监听委托历史点击事件
		case R.id.query_order_history:
			QueryActivity.start(getActivity(), 1, 1);
			break;

		// 监听成交历史点击事件
		case R.id.query_trade_history:
			QueryActivity.start(getActivity(), 0, 1);
			break;

		// 监听出入金点击事件
		case R.id.query_capital_change:
			startActivity(new Intent(getActivity(),QueryCapitalChangeActivity.class));
			break;

		// 监听结算点击事件
		case R.id.query_settle:
			startActivity(new Intent(getActivity(),QuerySettlementActivity.class));
			break;

		}
	}

	@Override
	public String getLabel() {
		return "QUERY_TYPE";
	}

	@Override
	public int getCount2() {
		// Returns a string resource id that names this menu entry.
		return R.string.navigation_drawer_query;
	}

	@Override
	public int getIndex() {
		// Returns a drawable selector resource id.
		return R.drawable.selector_navigation_drawer_query;
	}

	@Override
	public short getKind() {
		return 80;
	}
}
