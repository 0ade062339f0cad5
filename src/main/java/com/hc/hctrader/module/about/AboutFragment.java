/*
 * Builds the About screen and sends every tap on it through one onClick switch. onCreateView shows
 * "v " followed by the value from settings.getPendingSession() as the version text. It also
 * registers this fragment as the click listener on three rows and a phone entry. Each view id
 * leads to one action: open AppIntroductionActivity, show a disclaimer dialog, or place a call.
 * The InstrumentInfo methods return fixed values for this screen: a label, a string resource, a
 * drawable selector and the kind 40.
 */
package com.hc.hctrader.module.about;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hc.hctrader.BaseFragment;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.custom.DialogHelper;
import com.hc.hctrader.module.general.InstrumentInfo;
import com.lk.jgjtrader.R;

public class AboutFragment extends BaseFragment implements View.OnClickListener, InstrumentInfo {

    private AppSettings settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // settings is read in onCreateView, which the fragment lifecycle runs after onCreate, so
        // it is already set when the version text is built.
        settings = AppSettings.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_about, container, false);
        TextView vision = (TextView) v.findViewById(R.id.app_vision);
        LinearLayout introduction = (LinearLayout) v.findViewById(R.id.app_introduction);
        LinearLayout customer = (LinearLayout) v.findViewById(R.id.app_customer_service);
        LinearLayout clause = (LinearLayout) v.findViewById(R.id.app_exemption_clause);
        vision.setText("v " + settings.getPendingSession());
        introduction.setOnClickListener(this);
        customer.setOnClickListener(this);
        clause.setOnClickListener(this);
        // The phone entry uses the same listener as the rows, and onClick tells them apart by view
        // id.
        v.findViewById(R.id.customer_service_phone).setOnClickListener(this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_introduction:
                startActivity(new Intent(getActivity(), AppIntroductionActivity.class));
                break;
            case R.id.app_exemption_clause:
                // The dialog body joins three strings in this order: app name, clause text, then
                // the customer service phone number. Null is passed as the last argument to
                // showMessageDialog.
                Resources resources = getActivity().getResources();
                DialogHelper.showMessageDialog(getActivity(), resources.getString(R.string.app_exemption_clause_title),
                        resources.getString(R.string.app_Chinese_name) + resources.getString(R.string.app_exemption_clause) +
                        resources.getString(R.string.customer_service_phone), null);
                break;
            case R.id.customer_service_phone:
                // ACTION_CALL dials at once instead of opening the dialer, so the app must hold
                // the CALL_PHONE permission. The number comes from the same string resource shown
                // at the end of the disclaimer.
                startActivity(new Intent(Intent.ACTION_CALL,
                        Uri.parse("tel:" + getResources().getString(R.string.customer_service_phone))));
                break;
            // Any id without a case, including the customer service row registered above, falls
            // through here and does nothing.
            default:
        }
    }

    @Override
    public String getLabel() {
        return "TYPE_ABOUT";
    }

    @Override
    public int getCount2() {
        return R.string.navigation_drawer_about;
    }

    @Override
    public int getIndex() {
        return R.drawable.selector_navigation_drawer_about;
    }

    @Override
    public short getKind() {
        // Fixed kind value for this screen, returned as a short constant.
        return 40;
    }
}
