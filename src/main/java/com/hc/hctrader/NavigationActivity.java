/*
 * Hosts the app's main screen. It has one container that shows a single page fragment at a time, a
 * title bar with navigation, edit, search and agreement buttons, and a side menu listing the pages
 * the signed-in session may open. It picks one of two layouts by comparing the app's name resource
 * with a fixed list: one uses a DrawerLayout with the system action bar, the other a DragLayout
 * with its own title bar under a translucent status bar. Menu taps, callbacks from the market and
 * query pages, and activity results all go through switchToFragment, which closes the menu,
 * updates the title bar and swaps the fragment. currentFragment records the page on screen so the
 * same page is not swapped in twice.
 */
package com.hc.hctrader;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hc.hctrader.util.AppExitHelper;
import com.hc.hctrader.util.TradeTextFormat;
import com.hc.hctrader.util.ViewUtils;
import com.hc.hctrader.module.about.AboutFragment;
import com.hc.hctrader.module.accountInit.AccountInitDialogFragment;
import com.hc.hctrader.module.custom.DragLayout;
import com.hc.hctrader.module.express.ExpresslFragment;
import com.hc.hctrader.module.general.AgreementDialog;
import com.hc.hctrader.module.general.Callback;
import com.hc.hctrader.module.general.InstrumentInfo;
import com.hc.hctrader.module.general.RiskAgreementDialog;
import com.hc.hctrader.module.information.InformationDialogFragment;
import com.hc.hctrader.module.information.InformationListFragment;
import com.hc.hctrader.module.market.GlobalMarketFragment;
import com.hc.hctrader.module.market.MarketChartActivity;
import com.hc.hctrader.module.preferences.PersonalCenterFragment;
import com.hc.hctrader.module.preferences.SystemSettingFragment;
import com.hc.hctrader.module.query.QueryFragment;
import com.hc.hctrader.module.trade.TradeFragment;
import com.hc.hctrader.module.tradeSocial.SocialBaseActivity;
import com.hc.hctrader.module.tradelive.TradeLiveFragment;
import com.hc.hctrader.module.trademaster.TradeMasterFragment;
import com.lk.api.RemoteApiClient;
import com.lk.base.quote.Session;
import com.lk.jgjtrader.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is the click handler for the title buttons and the personal center row, the item
 * handler for the menu list, and the host callback target for the market, query and trade pages.
 */
public class NavigationActivity extends BaseBizActivity implements
        View.OnClickListener,AdapterView.OnItemClickListener,GlobalMarketFragment.OnCodeSelectedListener, QueryFragment.QueryHost,TradeFragment.TradeCallback{
    /**
     * Assigned only in the name-matched layout; the other layout leaves it null and uses
     * dragLayout instead.
     */
    private DrawerLayout drawerLayout;      //侧页
    private ImageView headerImage;           //侧页头像
    private LinearLayout drawerView;       //侧页
    private GlobalMarketFragment globalMarketFragment;
    private QueryFragment queryFragment;
    private ExpresslFragment expressFragment;
    private SystemSettingFragment systemSettingFragment;
    private AboutFragment aboutFragment;
    /**
     * The page now in fragment_container. switchToFragment compares it by identity to skip a swap
     * to the same page, and onActivityResult refreshes it.
     */
    private BaseFragment currentFragment;
    private ImageButton navigationButton;
    private ImageButton editButton;
    private ImageButton searchButton;
    private TextView titleText;
    private ImageButton agreementButton;
    private TradeMasterFragment tradeMasterFragment;
    private InformationListFragment informationListFragment;

    private PersonalCenterFragment personalCenterFragment;

    private TradeLiveFragment tradeLiveFragment;

    private TradeFragment tradeFragment;

    /**
     * Assigned only when the app name is not in the fixed list; the name-matched layout leaves it
     * null.
     */
    private DragLayout dragLayout;


    /**
     * The base class status bar setup runs only for the name-matched layout; the other layout sets
     * a translucent status bar in onCreate instead.
     */
    @Override
    public void setupStatusBar(Activity activity) {
        if(isSpecialAppName()){
            super.setupStatusBar(activity);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In the name-matched layout, the drawer's open and close events keep the navigation
        // button's activated state in step with the drawer.
        if(isSpecialAppName()){
            setContentView(R.layout.activity_navigation);
            drawerLayout = (DrawerLayout) findViewById(R.id.navigation_drawerlayout);
            drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerOpened(View drawerView) {
                    // 打开了抽屉
                    navigationButton.setActivated(true);
                    // Opening the menu ends the market page's edit mode and clears the edit
                    // button, so the button state and the page's mode stay matched.
                    if (editButton.isActivated()) {
                        editButton.setActivated(false);
                        globalMarketFragment.toggleEditMode();
                    }
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    // 关闭了抽屉
                    navigationButton.setActivated(false);
                }
            });
        }else {
            // requestWindowFeature has to run before setContentView, which is why the no-title
            // request comes first in this branch.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // On API 19 and above the content is drawn under a translucent status bar, so
            // applyStatusBarPadding then grows the title bar by the status bar height.
            if (Build.VERSION.SDK_INT >= 19) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            setContentView(R.layout.activity_navigation_different);
            applyStatusBarPadding();
            dragLayout = (DragLayout) findViewById(R.id.dl);
            navigationButton = (ImageButton) findViewById(R.id.actionbar_icon_nagivation);
            titleText = (TextView) findViewById(R.id.actionbar_title_text);
            editButton = (ImageButton) findViewById(R.id.actionbar_icon_edit);
            searchButton = (ImageButton) findViewById(R.id.actionbar_icon_search);
            agreementButton = (ImageButton) findViewById(R.id.actionbar_icon_agreement);

            agreementButton.setOnClickListener(this);
            navigationButton.setOnClickListener(this);
            editButton.setOnClickListener(this);
            searchButton.setOnClickListener(this);

            // Follows the same rule as the drawer listener: starting to drag the menu open ends
            // edit mode on the market page.
            dragLayout.setDragListener(new DragLayout.DragListener() {
                @Override
                public void onDragStarted() {
                    if (editButton.isActivated()) {
                        editButton.setActivated(false);
                        globalMarketFragment.toggleEditMode();
                    }
                }

                @Override
                public void onDragEnded() {

                }

                @Override
                public void onDragMoved(float percent) {

                }
            });
        }

        // Used by both layouts. The menu header shows the portrait tile for the session's settings
        // mode, the user id with the contract name, and a status label.
        drawerView = (LinearLayout) findViewById(R.id.navigation_drawer);
        RelativeLayout personalCenter = (RelativeLayout)findViewById(R.id.layout_personal_center);
        personalCenter.setOnClickListener(this);
        TextView headerAccount = (TextView) findViewById(R.id.navigation_drawer_user);
        TextView headerStatus = (TextView) findViewById(R.id.navigation_drawer_user_status);

        headerImage = (ImageView) findViewById(R.id.ic_header);
        Session session = appManager.checkSession(this);

        headerImage.setImageBitmap(ViewUtils.loadPortraitTile(getResources(), session.getSettings().getMode()));
        headerAccount.setText(session.getUserId() + "(" + session.getAccount().getContractName() + ")");
        int status = session.getAccount().getMarketId();
        // Status values 1 to 9 pick entry status-1 of userinfo_status, so 3 shows the third entry;
        // 0, negatives and values above 9 show status_unknown. colorizeDarkGrayOrRed also receives
        // the raw number.
        headerStatus.setText(TradeTextFormat.colorizeDarkGrayOrRed(status, status >= 1 && status <= 9 ? getResources().getStringArray(R.array.userinfo_status)[status - 1] : getResources().getString(R.string.status_unknown)));

        // Each page is created once here and reused; switchToFragment swaps these same instances
        // in and out, so each keeps its object across switches.
        globalMarketFragment = new GlobalMarketFragment();
        queryFragment = new QueryFragment();
        expressFragment = new ExpresslFragment();
        systemSettingFragment = new SystemSettingFragment();
        aboutFragment = new AboutFragment();
        tradeMasterFragment = new TradeMasterFragment();
        informationListFragment = new InformationListFragment();
        personalCenterFragment = new PersonalCenterFragment();
        tradeLiveFragment = new TradeLiveFragment();
        tradeFragment = new TradeFragment();
        // Keys are drawer privilege keys and also the fragment types handled by switchToFragment.
        // personalCenterFragment is not in this map; personal center opens from the header row.
        Map<String, InstrumentInfo> items = new HashMap<String, InstrumentInfo>();
        items.put(NavigationActivity.GLOBALMARKET_TYPE, globalMarketFragment);
        items.put(NavigationActivity.QUERY_TYPE, queryFragment);
        items.put("pay_refund_priv", expressFragment);
        items.put(NavigationActivity.TYPE_SYSTEMSETTING, systemSettingFragment);
        items.put(NavigationActivity.TYPE_ABOUT, aboutFragment);
        items.put("trade_master_priv", tradeMasterFragment);
        items.put("notification_priv", informationListFragment);
        items.put(TYPE_LIVE, tradeLiveFragment);
        items.put(TYPE_TRADE, tradeFragment);
        // The exit entry shares the map with the pages; its key makes switchToFragment call
        // AppExitHelper.exitApp.
        items.put(TYPE_EXIT, new NavigationExitItem());
        // The adapter filters and orders these entries by the session's flags; see reloadItems.
        ListView list = (ListView) findViewById(R.id.navigation_drawer_list);
        list.setAdapter(new DrawerAdapter(items));
        list.setOnItemClickListener(this);

        // The market page is the start page, so it is added directly and marked current; the title
        // bar buttons keep their layout defaults for it.
        getSupportFragmentManager().
                beginTransaction().
                add(R.id.fragment_container, globalMarketFragment).
                show(globalMarketFragment).
                commit();
        currentFragment = globalMarketFragment;
        titleText.setText(getResources().getString(R.string.navigation_drawer_global_market));

        // When needsAccountInit returns false, the account init dialog is shown first and the news
        // dialog check waits for it to be dismissed, so the two dialogs never stack. Otherwise the
        // check runs at once.
        if (!AccountInitDialogFragment.needsAccountInit()) {
            AccountInitDialogFragment.newInstance().setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    showInformationDialogIfNeeded();
                }
            }).show(getSupportFragmentManager(), "");
        } else showInformationDialogIfNeeded();

    }

    /**
     * Selects the layout: returns true when the app_Chinese_name resource equals one of ten fixed
     * names. Every branch between drawerLayout and dragLayout in this class depends on this
     * result, so it must stay the same for the activity's life.
     */
    private  boolean isSpecialAppName(){
        return getString(R.string.app_Chinese_name).equals("样本甲") || getString(R.string.app_Chinese_name).equals("样本乙") || getString(R.string.app_Chinese_name).equals("样本丙") || getString(R.string.app_Chinese_name).equals("样本丁") || getString(R.string.app_Chinese_name).equals("样本戊")|| getString(R.string.app_Chinese_name).equals("样本己")
                || getString(R.string.app_Chinese_name).equals("样本庚")|| getString(R.string.app_Chinese_name).equals("样本辛")|| getString(R.string.app_Chinese_name).equals("样本壬")|| getString(R.string.app_Chinese_name).equals("样本癸") ;
    }

    /**
     * Shows the news dialog once: the flag is cleared right after showing, so a later call does
     * nothing until appManager sets it again.
     */
    private void showInformationDialogIfNeeded() {
        if (appManager.hasNewestInformation()) {
            new InformationDialogFragment().show(getSupportFragmentManager(), "");
            appManager.setHasNewestInformation(false);
        }
    }

    /**
     * The null check lets callers pass a bitmap before onCreate has found the header view; the
     * bitmap is then dropped.
     */
    public void setHeaderBitmap(Bitmap bitmap) {
        if (headerImage != null) headerImage.setImageBitmap(bitmap);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from another screen reloads the header portrait from the session's current
        // settings mode; a null session leaves the old image in place.
        final Session session = appManager.checkSession(this);
        if (session != null) {
            setHeaderBitmap(ViewUtils.loadPortraitTile(getResources(), session.getSettings().getMode()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Routes on resultCode, not requestCode. A child that finishes with 0x1 brings up the market
     * page and 0x5 the query page. Any other code, including RESULT_OK (-1) and RESULT_CANCELED
     * (0), just refreshes the page already on screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case GLOBAL_MARKET_VALUE:
                switchToFragment(GLOBALMARKET_TYPE);
                break;

            case QUERY_VALUE:
                switchToFragment(QUERY_TYPE);
                break;

            default:
                currentFragment.refresh();
                break;
        }
    }
    /**
     * Page keys passed to switchToFragment; the drawer map uses the same strings as its keys.
     */
    public static final String GLOBALMARKET_TYPE = "GLOBALMARKET_TYPE";
    public static final String QUERY_TYPE = "QUERY_TYPE";
    public static final String TYPE_SYSTEMSETTING = "TYPE_SYSTEMSETTING";
    public static final String TYPE_ABOUT = "TYPE_ABOUT";
    public static final String TYPE_EXIT = "TYPE_EXIT";
    public static final String TYPE_LIVE = "trade_live";
    public static final String TYPE_TRADE = "TYPE_TRADE";

    /**
     * Result codes read by onActivityResult. They differ from RESULT_OK (-1) and RESULT_CANCELED
     * (0), so those standard results fall to the refresh branch.
     */
    public static final int GLOBAL_MARKET_VALUE = 0x1;
    public static final int QUERY_VALUE = 0x5;

    /**
     * Closes whichever menu the layout uses, then acts on the key. Each page case first checks
     * currentFragment, so choosing the open page again does nothing. Otherwise it sets the title
     * bar buttons and text, replaces the container's fragment and records the new page.
     * commitAllowingStateLoss lets the swap go through even after the activity state is saved,
     * which can happen when this runs from onActivityResult or a dialog callback. Unknown keys
     * fall to default and only close the menu.
     */
    public void switchToFragment(String fragmentType) {
        if(isSpecialAppName()){
            drawerLayout.closeDrawer(drawerView);
        }else{
            dragLayout.close();
        }
        switch (fragmentType) {
            case GLOBALMARKET_TYPE:
                if (currentFragment != globalMarketFragment) {
                    editButton.setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.VISIBLE);
                    agreementButton.setVisibility(View.GONE);
                    titleText.setText(getResources().getString(R.string.navigation_drawer_global_market));
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, globalMarketFragment).commitAllowingStateLoss();
                    currentFragment = globalMarketFragment;
                }
                break;
            case QUERY_TYPE:
                if (currentFragment != queryFragment) {
                    editButton.setVisibility(View.INVISIBLE);
                    searchButton.setVisibility(View.INVISIBLE);
                    agreementButton.setVisibility(View.GONE);
                    titleText.setText(getResources().getString(R.string.navigation_drawer_query));
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, queryFragment).commitAllowingStateLoss();
                    currentFragment = queryFragment;
                }
                break;

            // This key opens a separate activity instead of a page, so currentFragment and the
            // title bar stay as they are.
            case "trade_master_priv":
                launchActivity(SocialBaseActivity.class);
                break;

            case "pay_refund_priv":
                if (currentFragment != expressFragment) {
                    // While the risk agreement flag is set, the page opens only from the dialog's
                    // confirm callback. The dialog reads its title, agreement URL and callback
                    // from these bundle keys.
                    if (appManager.getRiskAgreementDisplay()) {
                        RiskAgreementDialog riskAgreementDialog = new RiskAgreementDialog();
                        Bundle bundle = new Bundle();
                        bundle.putString("RiskAgreementDialog.title", getString(R.string.risk_title));
                        bundle.putString("RiskAgreementDialog.message.url", RemoteApiClient.getInstance().getRiskAgreementUrl());
                        // The callback travels inside the Bundle, so it is Serializable and
                        // declares its own serialVersionUID.
                        bundle.putSerializable("RiskAgreementDialog.confirm_callback", new Callback<Boolean>() {
                            private static final long serialVersionUID = -3869056667857362571L;

                            @Override
                            public void onResult(Boolean never) {
                                editButton.setVisibility(View.INVISIBLE);
                                searchButton.setVisibility(View.VISIBLE);
                                agreementButton.setVisibility(View.VISIBLE);
                                titleText.setText(getResources().getString(R.string.navigation_drawer_express));
                                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, expressFragment).commitAllowingStateLoss();
                                currentFragment = expressFragment;
                                if (never) {
                                    appManager.setRiskAgreementDisplay(false);
                                }
                            }

                            @Override
                            public void onCancel() {
                                appManager.setRiskAgreementDisplay(true);
                            }
                        });
                        riskAgreementDialog.setArguments(bundle);
                        riskAgreementDialog.show(getSupportFragmentManager(), null);
                    } else {
                        editButton.setVisibility(View.INVISIBLE);
                        searchButton.setVisibility(View.VISIBLE);
                        agreementButton.setVisibility(View.VISIBLE);
                        titleText.setText(getResources().getString(R.string.navigation_drawer_express));
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, expressFragment).commitAllowingStateLoss();
                        currentFragment = expressFragment;
                    }
                }

                break;
            case "notification_priv":
                if (currentFragment != informationListFragment) {
                    editButton.setVisibility(View.INVISIBLE);
                    searchButton.setVisibility(View.INVISIBLE);
                    agreementButton.setVisibility(View.GONE);
                    titleText.setText(getResources().getString(R.string.navigation_drawer_information));
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, informationListFragment).commitAllowingStateLoss();
                    currentFragment = informationListFragment;
                }
                break;
            case TYPE_SYSTEMSETTING:
                if (currentFragment != systemSettingFragment) {
                    editButton.setVisibility(View.INVISIBLE);
                    searchButton.setVisibility(View.INVISIBLE);
                    agreementButton.setVisibility(View.GONE);
                    titleText.setText(getResources().getString(R.string.navigation_drawer_setting));
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, systemSettingFragment).commitAllowingStateLoss();
                    currentFragment = systemSettingFragment;
                }
                break;

            case TYPE_ABOUT:
                if (currentFragment != aboutFragment) {
                    editButton.setVisibility(View.INVISIBLE);
                    searchButton.setVisibility(View.INVISIBLE);
                    agreementButton.setVisibility(View.GONE);
                    titleText.setText(getResources().getString(R.string.navigation_drawer_about));
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, aboutFragment).commitAllowingStateLoss();
                    currentFragment = aboutFragment;
                }
                break;
            // Leaves the app through AppExitHelper; the menu has already been closed above.
            case TYPE_EXIT:
                AppExitHelper.exitApp(this);
                break;

            case TYPE_LIVE:
                if (currentFragment != tradeLiveFragment) {
                    editButton.setVisibility(View.INVISIBLE);
                    searchButton.setVisibility(View.INVISIBLE);
                    agreementButton.setVisibility(View.GONE);
                    titleText.setText(getResources().getString(R.string.navigation_drawer_trade_live));
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, tradeLiveFragment).commitAllowingStateLoss();
                    currentFragment = tradeLiveFragment;
                }
                break;

            case TYPE_TRADE:
                if (currentFragment != tradeFragment) {
                    editButton.setVisibility(View.INVISIBLE);
                    searchButton.setVisibility(View.INVISIBLE);
                    agreementButton.setVisibility(View.GONE);
                    titleText.setText(getResources().getString(R.string.navigation_drawer_trade));
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, tradeFragment).commitAllowingStateLoss();
                    currentFragment = tradeFragment;
                }
                break;

            default:
                break;

        }
    }


    //Apply转态栏的padding
    private void applyStatusBarPadding() {
        // Grows the title bar so its content sits below the translucent status bar. The work is
        // posted to run after layout, because getHeight is 0 before the bar is measured. With a 48
        // px bar and a 24 px status bar, the height becomes 72 px. The cast needs rl_title to sit
        // in a LinearLayout, and each call adds the status bar height again.
        if (Build.VERSION.SDK_INT >= 19){
            final ViewGroup titleBar = (ViewGroup)findViewById(R.id.rl_title);
            final int statusBarHeight = getStatusBarHeight();
            titleBar.post(new Runnable() {
                @Override
                public void run() {
                    final int originalHeight = titleBar.getHeight();
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)titleBar.getLayoutParams();
                    layoutParams.height = originalHeight + statusBarHeight;
                    titleBar.setLayoutParams(layoutParams);
                }
            });
        }
    }

    //获取状态栏高度
    private int getStatusBarHeight() {
        // Reads the status bar height's resource id by reflection on the platform's internal dimen
        // class, then converts it to pixels. Any failure is printed and yields 0, so the title bar
        // keeps its measured height.
        Class<?> c = null;
        Object obj = null;
        Field field = null;
        int x = 0, statusBarHeight = 0;
        try {
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    @Override
    protected void initPage() {
        // In the name-matched layout the title bar is a custom view on the system action bar, so
        // its buttons are found and wired here; the other layout finds the same ids in onCreate.
        if(isSpecialAppName()){
            android.app.ActionBar actionBar = getActionBar();
            actionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.actionbar_general);
            navigationButton = (ImageButton) findViewById(R.id.actionbar_icon_nagivation);
            editButton = (ImageButton) findViewById(R.id.actionbar_icon_edit);
            searchButton = (ImageButton) findViewById(R.id.actionbar_icon_search);
            titleText = (TextView) findViewById(R.id.actionbar_title_text);
            agreementButton = (ImageButton) findViewById(R.id.actionbar_icon_agreement);
            agreementButton.setOnClickListener(this);
            navigationButton.setOnClickListener(this);
            editButton.setOnClickListener(this);
            searchButton.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_icon_nagivation:
                // In the drawer layout the button toggles the drawer and flips its own activated
                // state; in the drag layout it only opens the menu.
                if(isSpecialAppName()){
                    if (!drawerLayout.isDrawerOpen(drawerView)) {
                        drawerLayout.openDrawer(drawerView);
                    } else {
                        drawerLayout.closeDrawer(drawerView);
                    }
                    navigationButton.setActivated(navigationButton.isActivated() ? false : true);
                }else{
                    dragLayout.open();
                }
                break;
            case R.id.actionbar_icon_search:
                // On the market page, search opens the page's search and clears the edit button's
                // activated state. On the express page it only closes the menu, and on other pages
                // it does nothing.
                if (currentFragment instanceof GlobalMarketFragment) {
                    globalMarketFragment.showSearch();
                    editButton.setActivated(false);

                    if(isSpecialAppName()){
                        drawerLayout.closeDrawer(drawerView);
                    }else{
                        dragLayout.close();
                    }
                } else if (currentFragment instanceof ExpresslFragment) {

                    if(isSpecialAppName()){
                        drawerLayout.closeDrawer(drawerView);
                    }else{
                        dragLayout.close();
                    }
                }
                break;
            case R.id.actionbar_icon_edit:
                // Edit works only on the market page, where it toggles edit mode and flips the
                // button so the two stay matched.
                if (currentFragment instanceof GlobalMarketFragment) {
                    globalMarketFragment.toggleEditMode();
                    editButton.setActivated(editButton.isActivated() ? false : true);

                    if(isSpecialAppName()){
                        drawerLayout.closeDrawer(drawerView);
                    }else{
                        dragLayout.close();
                    }
                }
                break;
            // Opens the agreement dialog on demand with the same title and URL as the risk dialog
            // in switchToFragment, but under AgreementDialog's own key names and with no callback.
            case R.id.actionbar_icon_agreement:
                AgreementDialog agreementDialog = new AgreementDialog();
                Bundle bundle = new Bundle();
                bundle.putString("com.hc.hctrader.module.general.AgreementDialog.AGREEMENT_TITLE", getString(R.string.risk_title));
                bundle.putString("com.hc.hctrader.module.general.AgreementDialog.AGREEMENT_MESSAGE_URL", RemoteApiClient.getInstance().getRiskAgreementUrl());
                agreementDialog.setArguments(bundle);
                agreementDialog.show(getSupportFragmentManager(), null);
                break;

            case R.id.layout_personal_center:
                // Personal center opens only when the enable_personal_center string is exactly
                // "true". This page hides the title buttons with GONE rather than INVISIBLE, so
                // they take no space.
                if("true".equals(getString(R.string.enable_personal_center))){
                    if(isSpecialAppName()){
                        drawerLayout.closeDrawer(drawerView);
                    }else{
                        dragLayout.close();
                    }
                    if (currentFragment != personalCenterFragment) {
                        editButton.setVisibility(View.GONE);
                        searchButton.setVisibility(View.GONE);
                        agreementButton.setVisibility(View.GONE);
                        titleText.setText(getResources().getString(R.string.navigation_personal_center));
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, personalCenterFragment).commitAllowingStateLoss();
                        currentFragment = personalCenterFragment;
                    }
                }

                break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks AppExitHelper to confirm an exit. The method returns false for every key
        // without calling the base handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppExitHelper.confirmExit(NavigationActivity.this);
        }
        return false;
    }



    @Override
    public void openInstrument(String instrument) {
        Intent intent = new Intent(this, MarketChartActivity.class);
        intent.putExtra("com.lk.lktrader.market_activity.instrument", instrument);
        startActivityForResult(intent, 0);
    }

    /**
     * Host callbacks that let pages reach the market or query page through the same switch the
     * menu uses.
     */
    @Override
    public void openGlobalMarket() {
        switchToFragment(GLOBALMARKET_TYPE);
    }
    @Override
    public void openQuery() {
        switchToFragment(QUERY_TYPE);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        InstrumentInfo info = (InstrumentInfo) parent.getAdapter().getItem(position);
        switchToFragment(info.getLabel());
    }

    /**
     * Holds the views of one menu row. The root view is tagged with its holder, so getView can
     * reuse a recycled row without new view lookups.
     */
    private static class DrawerItemHolder {
        public DrawerItemHolder(LayoutInflater inflater, ViewGroup parent) {
            rootView = inflater.inflate(R.layout.item_navigation_drawer, parent, false);
            rootView.setTag(this);
            iconView = (ImageView) rootView.findViewById(R.id.drawer_ic);
            textView = (TextView) rootView.findViewById(R.id.drawer_text);
        }

        ImageView iconView;
        TextView textView;
        View rootView;

        /**
         * The icon comes from getIndex, used as an image resource id, and the text from getCount2.
         */
        public void bind(InstrumentInfo s) {
            iconView.setImageResource(s.getIndex());
            textView.setText(s.getCount2());
        }
    }

    /**
     * Adapter over the drawer map. It keeps the visible subset of the map's values as a list and
     * orders that list, acting as its own comparator.
     */
    private class DrawerAdapter extends BaseAdapter implements Comparator<InstrumentInfo> {
        private List<InstrumentInfo> items;         //具体的Item
        private Map<String, InstrumentInfo> itemsByKey; //Item名称对

        /**
         * The map reference is kept, not copied, so reloadItems filters whatever the map holds
         * when it runs.
         */
        public DrawerAdapter(Map<String, InstrumentInfo> items_) {
            this.itemsByKey = items_;
            this.items = new ArrayList<InstrumentInfo>();
            reloadItems();
        }

        /**
         * Sorts by getKind from high to low: kinds 5 and 2 give -(5-2) = -3, so kind 5 comes
         * first. Equal kinds compare as 0 and keep the map's iteration order, which HashMap does
         * not fix.
         */
        public int compareItems(InstrumentInfo lhs, InstrumentInfo rhs) {
            return -(lhs.getKind() - rhs.getKind());
        }

        @Override
        public int compare(InstrumentInfo lhs, InstrumentInfo rhs) {
            return compareItems(lhs, rhs);
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        /**
         * Rebuilds the visible list from the session's topic flags. Each key from
         * default_drawer_items that is missing from the flags is put in as true, into the map
         * getTopicFlags returned. A key already present keeps its value, so a false flag for
         * notification_priv hides that item even if it is a default. Only map keys whose flag is
         * true enter the list; keys absent from both stay hidden. Returns this; after a later
         * reload the list needs notifyDataSetChanged.
         */
        public DrawerAdapter reloadItems() {
            Map<String, Boolean> availItems = appManager.checkSession(NavigationActivity.this).getTopicFlags();
            String[] defaults = getResources().getStringArray(R.array.default_drawer_items);
            for (String key : defaults) {
                if (!availItems.containsKey(key)) {
                    availItems.put(key, true);
                }
            }
            this.items.clear();
            for (Map.Entry<String, InstrumentInfo> entry : itemsByKey.entrySet()) {
                Boolean visible = availItems.get(entry.getKey());
                if (visible != null && visible) {
                    this.items.add(entry.getValue());
                }
            }
            Collections.sort(this.items, this);
            return this;

        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Throws IndexOutOfBoundsException for a position outside the current list; getItem passes
         * positions straight through.
         */
        public InstrumentInfo getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they change whenever reloadItems reorders the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when the list has no recycled view; a recycled view already
            // carries its holder in its tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                DrawerItemHolder holder = new DrawerItemHolder(inflater, parent);
                convertView = holder.rootView;
            }

            DrawerItemHolder holder = (DrawerItemHolder) convertView.getTag();

            InstrumentInfo item = getItemAt(position);
            holder.bind(item);

            return convertView;
        }
    }
}
