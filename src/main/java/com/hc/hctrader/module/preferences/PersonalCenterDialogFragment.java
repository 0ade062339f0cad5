/*
 * Shows the signed-in user's profile (avatar, gender, id, name, status and remark) with rows for
 * password, phone, agreement, security question and logout, and embeds a capital summary as a
 * child fragment. Profile data comes from the session returned by AppSettings.checkSession. Avatar
 * and gender edits are sent with RemoteApiClient.updateUserInfo inside AppSettings.execute. On
 * success the change is written to the ConnectionManager session settings; on failure the view
 * goes back to the stored value. The trade gear from the session attribute is turned on in
 * onResume and shut down in onPause, and the avatar tiles built in initViews are shared with the
 * picker and recycled in onDestroyView.
 */
package com.hc.hctrader.module.preferences;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hc.hctrader.NavigationActivity;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.module.capital.BaseCapitalDialogFragment;
import com.hc.hctrader.module.capital.CapitalDialogFragment;
import com.hc.hctrader.module.general.AgreementDialog;
import com.hc.hctrader.module.general.ImageSelectDialogFragment;
import com.hc.hctrader.module.general.ImageSelectDialogFragment.ImageSelectListener;
import com.hc.hctrader.util.AppExitHelper;
import com.hc.hctrader.util.ClickThrottle;
import com.hc.hctrader.util.FragmentUtils;
import com.hc.hctrader.util.TradeTextFormat;
import com.hc.hctrader.util.ViewUtils;
import com.lk.api.RemoteApiClient;
import com.lk.model.Response;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.Session;
import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 个人中心
 */
public class PersonalCenterDialogFragment extends DialogFragment implements OnClickListener, OnCheckedChangeListener, ImageSelectListener {

    /**
     * Read from a session attribute in onCreateView and dereferenced in onResume and onPause, so
     * that attribute must be set before the view is created.
     */
    private TradeGear tradeGear;
    private ImageView headView;

    /**
     * Avatar images indexed both by the stored mode and by the picker position. The list is also
     * passed to the picker dialog and is recycled when the view is destroyed.
     */
    private ArrayList<Bitmap> headBitmaps;
    private boolean tradeMaster;

    /**
     * Read only once, in initViews, so setHideLogout has to be called before the view is created.
     */
    private boolean hideLogout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature must be requested before content is added, so the title bar is removed
        // before inflating. getDialog is null when the fragment is embedded rather than shown as a
        // dialog, as PersonalCenterFragment does.
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        View v = inflater.inflate(R.layout.fragment_personal_center, container, false);

        Session session = AppSettings.getInstance().checkSession(getContext());
        tradeGear = (TradeGear) session.getAttribute("com.lk.lktrader.trade_gear");
        initViews(v);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        DisplayMetrics d = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(d);
        if (getDialog() != null) {
            // The dialog spans the full display width and the display height less 200 scaled
            // units. For example, a 1920-pixel-high display with scale 2 gets 1920 - 400 = 1520
            // pixels.
            getDialog().getWindow().setLayout(d.widthPixels, d.heightPixels - (int) (200 * AppSettings.getInstance().getScale()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // turnOnMarket here and shutDownMarket in onPause bracket the time the fragment is
        // resumed.
        tradeGear.turnOnMarket(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        tradeGear.shutDownMarket();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ViewUtils.recycleAll(headBitmaps);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.vg_user_name:
                if (ClickThrottle.isDoubleTap()) {
                }
                break;
            case R.id.ic_header:
                // The picker receives the full tile list and reports the chosen index back through
                // onImageSelected.
                if (!ClickThrottle.isDoubleTap()) {
                    // 头像修改
                    ImageSelectDialogFragment fragment = new ImageSelectDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("data", headBitmaps);
                    fragment.setArguments(bundle);
                    fragment.setOnImageSelectListener(this);
                    fragment.show(getChildFragmentManager(), "");
                }
                break;
            case R.id.btn_capital_detail: {
                /**
                 * 查看资金详情
                 */
                CapitalDialogFragment capitalDialogFragment = new CapitalDialogFragment();
                capitalDialogFragment.show(getFragmentManager(), "");
                Bundle bundle = new Bundle();
                bundle.putBoolean("isTradeMater", false);
                capitalDialogFragment.setArguments(bundle);
                break;
            }
            case R.id.layout_change_password: {
                Intent intent = new Intent(getActivity(), PasswordModificationActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.layout_change_register_phone_number: {

                // Active sessions go straight to PhoneNomberModificationActivity; otherwise
                // PhoneNomberModificationWayDialogFragment is shown on the activity's fragment
                // manager.
                if (AppSettings.getInstance().checkSession(getContext()).isActive()) {
                    Intent intent = new Intent(getActivity(), PhoneNomberModificationActivity.class);
                    startActivity(intent);
                } else {
                    PhoneNomberModificationWayDialogFragment fragment = new PhoneNomberModificationWayDialogFragment();
                    fragment.show(getActivity().getFragmentManager(), "");
                }
                break;
            }
            case R.id.register_Agreement:
                AgreementDialog topAgreeDialog = new AgreementDialog();
                Bundle argTop = new Bundle();
                // The title and the content URL are passed as string arguments keyed by full
                // AgreementDialog names, and the URL comes from RemoteApiClient.
                argTop.putString("com.hc.hctrader.module.general.AgreementDialog.AGREEMENT_TITLE", getString(R.string.register_title));
                /**
                 * 协议内容
                 */
                argTop.putString("com.hc.hctrader.module.general.AgreementDialog.AGREEMENT_MESSAGE_URL", RemoteApiClient.getInstance().getRegisterAgreementUrl());
                topAgreeDialog.setArguments(argTop);
                topAgreeDialog.show(getFragmentManager(),null);
                break;
            case R.id.layout_change_security_question: {
                Intent intent = new Intent(getActivity(), SecurityQuestionActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.btn_logout:
                AppExitHelper.logout(getActivity());
                break;
            default:
                break;
        }
    }

    private void initViews(View parent) {
        Session session = AppSettings.getInstance().checkSession(getContext());
        headView = (ImageView) parent.findViewById(R.id.ic_header);
        // The source image is split into the tile list and then recycled, so only the tiles remain
        // in use.
        Bitmap res = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_head_portrait);
        headBitmaps = ViewUtils.splitBitmap(res, 8, 3);
        res.recycle();
        // The stored mode selects the tile, so mode must be a valid index into headBitmaps.
        headView.setImageBitmap(headBitmaps.get(session.getSettings().getMode()));
        headView.setOnClickListener(this);

        parent.findViewById(R.id.vg_user_name).setOnClickListener(this);

        RadioButton maleRadio = (RadioButton) parent.findViewById(R.id.male);
        // Only the male button is wired to this listener. It is checked when the stored title is
        // "M"; any other value, including null, leaves it unchecked.
        maleRadio.setChecked("M".equals(session.getSettings().getTitle()));
        maleRadio.setOnCheckedChangeListener(this);

        ((TextView) parent.findViewById(R.id.tv_user_id)).setText("(" + session.getUserId() + ")");
        ((TextView) parent.findViewById(R.id.tv_user_name)).setText(session.getAccount().getContractName());

        TextView statusText = (TextView) parent.findViewById(R.id.tv_user_status);
        // Status values 1 to 9 map to entry status - 1 of the status array, so 3 gives entry 2.
        // Any other value, such as 0 or 10, shows the unknown-status string.
        int status = session.getAccount().getMarketId();
        statusText.setText(TradeTextFormat.colorizeGrayOrRed(status, (status >= 1 && status <= 9)
                ? getResources().getStringArray(R.array.userinfo_status)[status - 1] : getResources().getString(R.string.status_unknown)));

        TextView tagText = (TextView) parent.findViewById(R.id.tv_user_tag);
        String label = session.getAccount().getRemark();
        // A null remark leaves the layout's own text in place.
        if (label != null) {
            tagText.setText(label);
        }

        // 修改密码
        RelativeLayout layoutChangePassword = (RelativeLayout) parent.findViewById(R.id.layout_change_password);
        layoutChangePassword.setOnClickListener(this);
        // 注册协议
        RelativeLayout topAgreement = (RelativeLayout) parent.findViewById(R.id.register_Agreement);
        topAgreement.setOnClickListener(this);
        // Active sessions hide both the registration agreement row and the security question row.
        if(session.isActive()){
            topAgreement.setVisibility(View.GONE);
        }
        //注册手机修改
        RelativeLayout layoutPhoneNumber = (RelativeLayout) parent.findViewById(R.id.layout_change_register_phone_number);
        layoutPhoneNumber.setOnClickListener(this);
        // 密保问题
        RelativeLayout layoutSecurityQuestion = (RelativeLayout) parent.findViewById(R.id.layout_change_security_question);
        if(session.isActive()){
            layoutSecurityQuestion.setVisibility(View.GONE);
        }
        layoutSecurityQuestion.setOnClickListener(this);

        // 注销登录
        Button logoutButton = (Button) parent.findViewById(R.id.btn_logout);
        if (hideLogout) {
            logoutButton.setVisibility(View.GONE);
        }
        logoutButton.setOnClickListener(this);

        // The capital summary is added as a child inside this fragment's layout, and tradeMaster
        // decides whether its detail container is hidden.
        BaseCapitalDialogFragment capitalDetailFragment = new BaseCapitalDialogFragment();
        capitalDetailFragment.setHideDetailContainer(tradeMaster);
        FragmentUtils.addFragment(getChildFragmentManager(), capitalDetailFragment, R.id.layout_capital_container);
    }

    @Override
    public void onImageSelected(final int position) {
        // The chosen tile shows at once, before the server answers; the failure path below puts
        // back the stored tile.
        headView.setImageBitmap(headBitmaps.get(position));
        AppSettings.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<String, String>(1);
                // The position is sent as a decimal string under "profile", so 5 becomes "5".
                map.put("profile", position + "");

                Session session = AppSettings.getInstance().checkSession(getContext());
                Response<String> res = RemoteApiClient.getInstance().updateUserInfo(session, map);
                if (res.isSuccess()) {
                    AppSettings.getInstance().showMessage("头像修改成功");
                    // 修改成功
                    ConnectionManager.getInstance().getSession().getSettings().setMode(position);
                    if (getActivity() instanceof NavigationActivity) {
                        // The header receives its own copy of the tile, so recycling headBitmaps
                        // in onDestroyView leaves the header image intact.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Bitmap tile = headBitmaps.get(position);
                                ((NavigationActivity) getActivity()).setHeaderBitmap(tile.copy(tile.getConfig(), false));
                            }
                        });
                    }
                } else {
                    AppSettings.getInstance().showMessage(res.getMessage());
                    // 修改失败
                    headView.post(new Runnable() {
                        @Override
                        public void run() {
                            headView.setImageBitmap(headBitmaps.get(ConnectionManager.getInstance().getSession().getSettings().getMode()));
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        Session session = AppSettings.getInstance().checkSession(getContext());
        boolean male = "M".equals(session.getSettings().getTitle());
        // A request is sent only when the checked state disagrees with the stored title. For
        // example, a stored "M" with the male button unchecked sends "F". When the state already
        // matches, as after the failure path re-checks a button, nothing is sent.
        if (!male && isChecked || male && !isChecked) {
            AppSettings.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("gender", isChecked ? "M" : "F");
                    Session session = AppSettings.getInstance().checkSession(getContext());
                    Response<String> res = RemoteApiClient.getInstance().updateUserInfo(session, map);
                    if (res.isSuccess()) {
                        // 修改成功
                        AppSettings.getInstance().showMessage("性别修改成功");
                        // The session title changes only after the server accepts, which keeps the
                        // guard above in step with the server's value.
                        ConnectionManager.getInstance().getSession().getSettings().setTitle(isChecked ? "M" : "F");
                    } else {
                        // 修改失败
                        AppSettings.getInstance().showMessage(res.getMessage());
                        buttonView.post(new Runnable() {
                            @Override
                            public void run() {
                                // To revert, female is checked again if male had just been
                                // checked; if male had just been unchecked, male is checked again.
                                if (isChecked) {
                                    ((CompoundButton) getView().findViewById(R.id.female)).setChecked(true);
                                } else {
                                    buttonView.setChecked(true);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    public void setHideLogout(boolean hideLogout) {
        this.hideLogout = hideLogout;
    }
}
