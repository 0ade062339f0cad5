/*
 * Runs the chart screen for one instrument: a two-page pager with a time chart and a K-line chart,
 * a quote header, a favorites popup, a search and settings popup, a quick trade panel and investor
 * fragments. Once both chart fragments report ready, switchInstrument subscribes quotes for the
 * current code and starts a history loader. onDataLoaded waits for two replies (the loader and the
 * recent-market reply) before it hands history to the charts. Live ticks arrive in onMarket, are
 * merged into currentMarket, and then feed the charts, the header texts and the trade gear. Trade
 * gear callbacks, registered only between onResume and onPause, add and remove keyed price markers
 * on the time chart.
 */
package com.hc.hctrader.module.market;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hc.hctrader.BaseBizActivity;
import com.hc.hctrader.core.action.TradeServiceHolder;
import com.hc.hctrader.data.callback.KLineLoader;
import com.hc.hctrader.data.callback.LoadListener;
import com.hc.hctrader.data.callback.TradeConfig;
import com.hc.hctrader.model.BaseTradeGear;
import com.hc.hctrader.model.TradeGear;
import com.hc.hctrader.model.TradeStrategy;
import com.hc.hctrader.module.custom.ClosableRelativeLayout;
import com.hc.hctrader.module.custom.MoveAbleFragment;
import com.hc.hctrader.module.express.ExpressDialogFragment;
import com.hc.hctrader.module.general.BaseTradePanel;
import com.hc.hctrader.module.general.InstrumentSearchFragment;
import com.hc.hctrader.module.general.MarketDetailsDialogFragment;
import com.hc.hctrader.module.general.SearchFragment;
import com.hc.hctrader.module.general.TradePanelFactory;
import com.hc.hctrader.module.preferences.PersonalCenterDialogFragment;
import com.hc.hctrader.module.trade.FlashTradePanelFragment;
import com.hc.hctrader.module.trade.TradePanelCFragment;
import com.hc.hctrader.module.tradelive.InvestorDetailFragment;
import com.hc.hctrader.module.tradelive.InvestorListFragment;
import com.hc.hctrader.module.tradelive.TradeAccount;
import com.hc.hctrader.util.InstrumentUtil;
import com.hc.hctrader.util.ClickThrottle;
import com.hc.hctrader.util.OverlayHelper;
import com.hc.hctrader.util.StrategyHelper;
import com.hc.hctrader.util.TradeTextFormat;
import com.hc.values.BooleanValue;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.MarketListener;
import com.lk.base.quote.Response;
import com.lk.base.quote.Session;
import com.lk.quote.market.callback.BaseResponseCallback;
import com.lk.trade.order.SessionManager;
import com.lk.a.a.market.DepthLevel;
import com.lk.a.a.market.Instrument;
import com.lk.a.a.market.KLine;
import com.lk.a.a.market.Order;
import com.lk.a.a.market.OrderRequest;
import com.lk.a.a.market.TradeOrder;
import com.lk.a.a.market.TradeRecord2;
import com.lk.a.a.market.TradeSegment;
import com.lk.base.quote.util.InstrumentCache;
import com.lk.base.quote.util.ResponseParser;
import com.lk.base.quote.util.TimeUtils;
import com.lk.base.quote.util.ViewAnimator;
import com.lk.jgjtrader.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * Both chart fragments, their setting fragments, the trade panels and the quote connection call
 * back into this one object, so every callback shares the same currentInstrument, currentMarket
 * and loading counters.
 */
public class MarketChartActivity extends BaseBizActivity implements
		OnClickListener, BaseTradePanel.PanelListener, KLineChartFragment.KLineListener,
		KLineChartSettingFragment.ChartActionListener,
		TimeChartFragment.ChartCallback,
		TimeChartSettingFragment.ChartCallback, MarketListener,
		FlashTradePanelFragment.TradePanelHost, TradePanelCFragment.TradePanelListener {

	/**
	 * Created on the first press of the query button and reused for every later press.
	 */
	private QueryDialogFragment              queryDialog;
	private TradeRecordDialogFragment        tradeRecordDialog;
	private int                              actionBarHeight;
	private RelativeLayout                   tradePanelContainer;
	private RelativeLayout                   tradeRecordContainer;
	/**
	 * True from the trade button opening the quick order layout until hideQuickOrder. It stops a
	 * second press from rebuilding the panel, and it tells onDestroy to reset a panel that is
	 * still shown.
	 */
	private boolean                          tradePanelShown;
	private BaseTradePanel                   tradePanel;
	/**
	 * Starts at -1 in onCreate, so the first trade press builds a panel from the stored choice
	 * instead of reusing one.
	 */
	private int                              tradePanelType;
	private ClosableRelativeLayout           quickOrderLayout;

	private AssistTouchFragment              assistTouchFragment;
	private InvestorListFragment             investorListFragment;

	private long                             lastRequestTime;
	private boolean                          resumed;
	/**
	 * True while the charts still wait for history of the current instrument. switchInstrument
	 * sets it, onDataLoaded clears it once history is applied, and showSettingPopup refuses to
	 * open while it is set.
	 */
	private boolean                          needRecentData = true;
	private NumberFormat                     priceFormat;

	private InvestorDetailFragment           investorDetailFragment;
	private BaseTradeGear.BaseTradeGearCallback gearCallback;
	private TradeGear                        tradeGear;

	private View                             navigationBar;
	private View                             instrumentInfoView;

	private TextView                         lastPriceView;
	private TextView                         priceChangeView;
	private TextView                         priceChangeRatioView;
	private TextView                         highestPriceView;
	private TextView                         lowestPriceView;
	private TextView                         bestBuyView;
	private TextView                         bestSellView;
	private TextView                         bestSellVolumeView;
	private TextView                         bestBuyVolumeView;
	private View                             bestBuyIndicator;
	private View                             bestSellIndicator;

	private PopupWindow                      settingPopup;
	/**
	 * When non-null, drawStrategyLines takes its marker keys and position price from this order
	 * instead of the order it is given.
	 */
	private TradeOrder                       pendingPosition;
	private View                             searchView;
	private View                             klineSettingView;
	private View                             timeChartSettingView;
	private View                             settingSelectedFlag;
	private View                             searchSelectedFlag;
	private CheckBox                         settingCheckBox;
	private CheckBox                         searchCheckBox;
	private InstrumentSearchFragment         instrumentSearchFragment;
	private TimeChartSettingFragment         timeChartSettingFragment;
	private OrientationListener              orientationListener;

	/**
	 * Session attribute keyed by instrument code. Its key order fixes instrumentCodes for previous
	 * and next, and its values give the names shown in the header and in the favorites list.
	 */
	private Map<String, Instrument>          instrumentMap;
	private TextView                         instrumentCodeText;
	private TextView                         instrumentNameText;
	private CheckBox                         favCheckBox;
	/**
	 * Set by switchInstrument to getInstrumentCode's result, which is the instrument's trading
	 * day, then replaced by the loader's currency value or a tick's code. onMarket marks
	 * currentMarket closed whenever an incoming tick's code differs from it.
	 */
	private String                           currentMarketCode;
	private String                           currentInstrument;
	/**
	 * Latest merged quote. switchInstrument resets it to an empty Order, onMarket merges ticks
	 * into it or replaces it, and onRecentMarket replaces it with the last recent tick.
	 */
	private Order                            currentMarket;
	/**
	 * Position of currentInstrument in instrumentCodes. It stays -1 when the launch instrument is
	 * not a key; with 5 codes, next then gives (−1+1)%5 = 0 and previous gives (−1+5−1)%5 = 3.
	 */
	private int                              currentIndex = -1;
	private FavInstrumentAdapter             favAdapter;
	private PopupWindow                      favlistPopup;
	/**
	 * Backs favAdapter. Every edit here is paired with appManager.toggleFavorite and
	 * notifyDataSetChanged so the popup list and the stored list stay in step.
	 */
	private List<String>                     favList;
	/**
	 * Keys of instrumentMap as taken in onCreate. Previous and next wrap around this array.
	 */
	private String[]                         instrumentCodes;
	private String                           selectedInstrument;

	private ViewPager                        chartViewPager;
	private MarketDetailsDialogFragment      marketDetailsDialog;
	private ScheduledFuture<?>               refreshTask;
	private TimeChartFragment                timeChartFragment;
	private KLineChartFragment               kLineChartFragment;
	/**
	 * History returned by the KLineLoader. It is null until the loader succeeds and is cleared on
	 * every switch, so one instrument's history is never drawn for another.
	 */
	private TradeConfig                      recentResult;
	/**
	 * Counts replies since the last switch: loader success or error, plus recent-market reply or
	 * failure. onDataLoaded acts only from the second reply on.
	 */
	private int                              responseCount;
	/**
	 * Counts chart fragments that reported ready. It is raised by onChartReady, lowered by
	 * onViewDestroyed and zeroed in onDestroy.
	 */
	private int                              readyCount = 0;
	/**
	 * Gates the reloads from onResume and onMessageEvent so they never run before both chart
	 * fragments exist.
	 */
	private boolean                          chartsReady;
	private boolean                          subscribed;

	@Override
	@SuppressLint("ClickableViewAccessibility")
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null instead of the saved bundle makes the fragment manager restore nothing, so
		// every fragment on this screen is built anew.
		super.onCreate(null);
		// An enabled session policy forces position display mode 1. In that mode markers are keyed
		// by position code rather than by account, direction, hedge and offset.
		Session session=appManager.checkSession(this);
        if(session.getPolicy()!=null)
	    {
		  if(session.getPolicy().isEnabled())
			appManager.setPositionDisplayMode(1);
	    }
		
		tradePanelType = -1;
		// Unchecked cast: the session must hold a map under this attribute, or the next line
		// fails.
		instrumentMap = (Map<String, Instrument>) appManager.checkSession(this)
				.getAttribute("com.lk.lktrader.instrument_map");

		// With no instruments the activity finishes before setContentView. It then goes straight
		// to onDestroy, whose null checks cover every field left unset here.
		if (instrumentMap.size() == 0) {
			appManager.showMessage(getResources()
					.getString(R.string.k_line_null_instrument));
			finish();
			return;
		}
		setContentView(com.lk.jgjtrader.R.layout.activity_marketchart);
		assistTouchFragment = (AssistTouchFragment) getSupportFragmentManager()
				.findFragmentById(com.lk.jgjtrader.R.id.assisttouch);

		investorDetailFragment = (InvestorDetailFragment) getSupportFragmentManager()
				.findFragmentById(com.lk.jgjtrader.R.id.fragment_investor_detail);

		investorListFragment = (InvestorListFragment) getSupportFragmentManager()
				.findFragmentById(com.lk.jgjtrader.R.id.fragment_subscription_live);

		// Both investor fragments start hidden; a double tap in either one hides it again.
		setInvestorListVisible(false);

		investorListFragment.setMoveListener(new MoveAbleFragment.MoveListener() {

			@Override
			public void onLongPressMove() {

			}

			@Override
			public void onDoubleTapMove() {
				setInvestorListVisible(false);
			}
		});

		investorDetailFragment.setMoveListener(new MoveAbleFragment.MoveListener() {

			@Override
			public void onLongPressMove() {

			}

			@Override
			public void onDoubleTapMove() {
				setInvestorDetailVisible(false, null);
			}
		});

		setInvestorDetailVisible(false, null);

		// getAssistTouchMode is passed directly as a View visibility constant; onModeChanged does
		// the same with its mode.
		findViewById(com.lk.jgjtrader.R.id.assisttouch).setVisibility( appManager.getAssistTouchMode() );

		// currentIndex is set only if the launch code is among the map keys; otherwise it stays
		// -1.
		currentInstrument = getIntent().getStringExtra(
				"com.lk.lktrader.market_activity.instrument");
		instrumentCodes = new String[instrumentMap.size()];
		// The array's order is the map's key iteration order, and that order is what previous and
		// next step through.
		instrumentMap.keySet().toArray(instrumentCodes);
		for (int i = 0; i < instrumentCodes.length; ++i) {
			if (instrumentCodes[i].equals(currentInstrument)) {
				currentIndex = i;
				break;
			}
		}

		// These three calls need instrumentCodes and currentInstrument from the lines above.
		// bindQuoteViews sets the favorite box from currentInstrument.
		initFavListPopup();
		initChartPager();
		bindQuoteViews();


		quickOrderLayout = (ClosableRelativeLayout) findViewById(com.lk.jgjtrader.R.id.quick_order);
		ImageView img_pull_down = (ImageView) findViewById(com.lk.jgjtrader.R.id.img_pull_down);
		img_pull_down.setOnClickListener(this);
		tradePanelContainer = (RelativeLayout) findViewById(com.lk.jgjtrader.R.id.trade_panel_container);
		tradeRecordContainer = (RelativeLayout) findViewById(com.lk.jgjtrader.R.id.trade_record_panel_container);
		// The gear comes from the session, but gearCallback is only attached to it in onResume.
		tradeGear = (TradeGear) appManager.checkSession(this).getAttribute("com.lk.lktrader.trade_gear");
         
		// Enabled here and again in every onResume, because onPause disables it.
		orientationListener = new OrientationListener(this,  SensorManager.SENSOR_DELAY_NORMAL);
		orientationListener.enable();
		
		bindNavigationButtons();
		
		// Turns trade gear events into time chart markers. In display mode 0 the key is
		// accountId+direction+hedgeFlag+offsetFlag, and in mode 1 it is getCode. The suffixes "1"
		// and "2" hold the stop-profit and stop-loss lines drawn by drawStrategyLines, which is
		// why a position exit removes three keys.
		gearCallback = new BaseTradeGear.DefaultBaseTradeGearCallBack() {
			@Override
			public void drawStrategyLine(TradeOrder doc) {
				// Only orders whose getAccountId equals currentInstrument get strategy lines here.
				// The same field is compared with the instrument code in onOrderEntry and
				// refreshOrderMarkers.
				if (doc.getAccountId()
						.equals(currentInstrument)) {
					drawStrategyLines(doc);
				}
			}

			@Override
			public void onPositionStrategyChange(TradeOrder doc) {
				// Unlike drawStrategyLine, this draws for any order, with no instrument check.
				drawStrategyLines(doc);
			}

			@Override
			public void onOrderEntry(OrderRequest or) {
				// An order line is drawn only when order lines are switched on and the order
				// belongs to this instrument. Its key is getSymbol2, so onOrderExit can remove it
				// by that same key.
				if (appManager.getOrderLine() && currentInstrument.equals(or.getAccountId())) {
					timeChartFragment
							.addMarker(
									or.getSymbol2(),
									or.getPriceHigh(),
									TradeTextFormat.buySellLabel(or.getDirection(), priceFormat.format(or.getPriceHigh()), or.getVolume() + ""),
									TimeChartFragment.LineStyle.blackDottedLine);
				}
			}

			@Override
			public void onOrderExit(OrderRequest or) {
				timeChartFragment.removeMarker(or.getSymbol2());
			}

			@Override
			public void onPositionExit(TradeOrder doc, int distribution) {
				// Events for the display mode that is not active are ignored, so only one key
				// scheme is ever on the chart.
				if (distribution == appManager
						.getPositionDisplayMode()) {
					if(distribution==0)
					{
						timeChartFragment.removeMarker(doc.getAccountId() + doc.getDirection() + doc.getHedgeFlag()+ doc.getOffsetFlag());
						timeChartFragment.removeMarker(doc.getAccountId() + doc.getDirection() + doc.getHedgeFlag()+ doc.getOffsetFlag()+"1");
						timeChartFragment.removeMarker(doc.getAccountId() + doc.getDirection() + doc.getHedgeFlag()+ doc.getOffsetFlag()+ "2");
					}
					else {
						timeChartFragment.removeMarker(doc.getCode());
						timeChartFragment.removeMarker(doc.getCode() + "1");
						timeChartFragment.removeMarker(doc.getCode() + "2");
					}
				}
			}

			@Override
			public void onPositionEntry(TradeOrder doc, int distribution) {
				if (distribution == appManager
						.getPositionDisplayMode() ) {
					if( appManager.getPositionLine()) {
						if(distribution==0)
						{
							// Mode 0 keys the line by account fields; the else branch below keys
							// it by position code. The label carries direction, price, quantity
							// and net amount.
							timeChartFragment.addMarker(doc.getAccountId() + doc.getDirection() + doc.getHedgeFlag()+ doc.getOffsetFlag(), doc.getPrice(),
									TradeTextFormat.buySellLabelWithAmount( doc.getDirection(),priceFormat .format(doc.getPrice()),String.valueOf(doc.getQuantity()), doc.getNetAmount()),
									TimeChartFragment.LineStyle.yellowLine);

						}
						else {
							timeChartFragment.addMarker(doc.getCode(), doc
									.getPrice(), TradeTextFormat.buySellLabelWithAmount(doc.getDirection(),priceFormat .format(doc.getPrice()),String.valueOf(doc.getQuantity()), doc.getNetAmount()),
									TimeChartFragment.LineStyle.yellowLine);
						}
					}
				}
			}

			@Override
			public void onPositionCostChange(TradeOrder doc, int distribution) {
				if (distribution == appManager
						.getPositionDisplayMode() ) {
					if( appManager.getPositionLine() ) {
						if(distribution==0) {
							// Draws with the same key and label as onPositionEntry, using the
							// position's current price.
							timeChartFragment.addMarker(doc.getAccountId() + doc.getDirection() + doc.getHedgeFlag()+ doc.getOffsetFlag(), doc.getPrice(),
									TradeTextFormat.buySellLabelWithAmount( doc.getDirection(),priceFormat .format(doc.getPrice()),String.valueOf(doc.getQuantity()), doc.getNetAmount()),
									TimeChartFragment.LineStyle.yellowLine);
						}
						else
						{
							timeChartFragment.addMarker(doc.getCode(), doc.getPrice(),
									TradeTextFormat.buySellLabelWithAmount(  doc.getDirection(),priceFormat.format(doc.getPrice()),String.valueOf(doc.getQuantity()), doc.getNetAmount()),
									TimeChartFragment.LineStyle.yellowLine);
						}
					}
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		// orientationListener.enable() here is paired with the disable() call in onPause.
		orientationListener.enable();

		// This pairs with removeRecentListener in onPause: recent-market replies are only listened
		// to while the activity is in the foreground.
		ConnectionManager.getInstance().addRecentListener(this);

		resumed = true;
		// On the first resume the charts are not ready yet, so onChartReady does the first load.
		// On later resumes the current instrument is reloaded with oldcode null, so nothing is
		// unsubscribed.
		if (chartsReady) {
			switchInstrument(null, currentInstrument);
		}

		// Registered here and removed in onPause, so gear events move markers only while the
		// screen is in the foreground.
		tradeGear.registerBaseTradeGearCallBack(gearCallback);

		// The listener is set again on every resume. Picking an investor opens the detail fragment
		// for the current instrument.
		investorListFragment.setMoveListener(new InvestorListFragment.InvestorSelectListener() {
			@Override
			public void onInvestorSelected(TradeAccount investor) {
				setInvestorDetailVisible(true, investor);
			}
		});

		// EventBus rejects a subscriber that is already registered, so onPause unregisters on both
		// of its paths to keep the next resume's register call valid.
		EventBus.getDefault().register(this);
	}

	/**
	 * Delivered on the main thread. A true flag re-adds the recent-market listener and, once the
	 * charts are ready, reloads the current instrument; a false flag does nothing.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(BooleanValue flag){

		if(flag.getFlag()){
			ConnectionManager.getInstance().addRecentListener( MarketChartActivity.this );
			if (chartsReady) {
				subscribed = true;
				switchInstrument(null, currentInstrument);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Without a session only the gear callback and EventBus are released. The orientation and
		// recent-market listeners, the quote call and the broadcast are all skipped.
		Session session=	ConnectionManager.getInstance().getSession() ;
		if (session==null) {
			tradeGear.removeBaseTradeGearCallBack(gearCallback);
			EventBus.getDefault().unregister(this);
			return;
		}
		orientationListener.disable();

		ConnectionManager.getInstance().removeRecentListener(this);
		// A configuration change skips this block. Otherwise both branches call
		// subscribeInstrument, and the finishing branch also cancels refreshTask first.
		if (!isChangingConfigurations()) {
			if (isFinishing() ) {
				if (null != refreshTask) {
					refreshTask.cancel(true);
				}
				subscribeInstrument();
			} else {
				subscribeInstrument();
			}
		}

		// Sent on every pause that has a session, so receivers listening for this action learn
		// that the chart screen left the foreground.
		Intent m_intent = new Intent();
		m_intent.setAction("com.hc.hctrader.module.market.MarketChartActivity.onPause");
		sendBroadcast(m_intent);

		// An open settings popup is closed so it does not stay attached to a window that is in the
		// background.
		if (settingPopup != null ) {
			if (settingPopup.isShowing()) {
				settingPopup.dismiss();
			}
		}
		tradeGear.removeBaseTradeGearCallBack(gearCallback);

		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();


		if (orientationListener != null) {
			orientationListener.disable();
		}
		// Resetting the loading state means a new instance, or any later chart-ready calls, start
		// counting from zero.
		needRecentData = true;
		chartsReady = false;
		readyCount = 0;
		// A panel still shown stops its gear callback and quote subscription with the screen, as
		// closing it does.
		if (tradePanelShown) {
			tradePanel.reset();
		}
		if (marketDetailsDialog != null) {
			if (marketDetailsDialog.isAdded()) {
				marketDetailsDialog.dismiss();
			}
		}

		if (null != favlistPopup && favlistPopup.isShowing()) {
			favlistPopup.dismiss();
		}

		if (null != settingPopup && settingPopup.isShowing()) {
			settingPopup.dismiss();
		}
	}


	private void setInvestorDetailVisible(boolean visible, TradeAccount investor) {
		if (visible) {
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.show(investorDetailFragment).commit();

			// commit() only schedules the transaction, so the investor is set before the fragment
			// is actually shown.
			investorDetailFragment.setInvestor(investor, currentInstrument);
		} else {
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.hide(investorDetailFragment).commit();
		}

	}

	public void setInvestorListVisible(boolean visible) {
		if (visible) {
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.show(investorListFragment).commit();
		} else {
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.hide(investorListFragment).commit();
		}

	}

	/**
	 * Buttons are made visible only when their tag appears in navigation_tag_items. Nothing is
	 * ever hidden here, and for each code only the first button with a matching tag is shown.
	 */
	private void bindNavigationButtons()
	{
		Button btn_allmarket   =	(Button) findViewById(com.lk.jgjtrader.R.id.btn_account);
		Button btn_trademirror =	(Button) findViewById(com.lk.jgjtrader.R.id.btn_trade_record_entertainment);
		Button btn_zhuanzhangsrv=   (Button) findViewById(com.lk.jgjtrader.R.id.btn_express);
		Button global_market   =	(Button) findViewById(com.lk.jgjtrader.R.id.global_market);
		Button tv_trade_record  =	(Button)findViewById(R.id.trade_record);
		Button tv_setting       =	(Button)findViewById(R.id.setting);
		Button btn_query        =	(Button)findViewById(R.id.query);
		Button btn_trade        =	(Button)findViewById(com.lk.jgjtrader.R.id.trade);

		List<Button> buttons=new ArrayList< Button >();
		buttons.add(btn_allmarket);
		buttons.add(global_market);
		buttons.add(btn_trademirror);
		buttons.add(tv_trade_record);
		buttons.add(tv_setting);
		buttons.add(btn_zhuanzhangsrv);
		buttons.add(btn_query);
		buttons.add(btn_trade);

		String[] codes=getResources().getStringArray(com.lk.jgjtrader.R.array.navigation_tag_items);
		for(String code :codes) {
			for (Button temp : buttons)
			{
			   if (code.equals( temp.getTag()) )
			   {
				   temp.setVisibility(View.VISIBLE);
				   break;
			   }
			}
		}
	   
		
	}

	public void switchTradePanel(int panelType) {
		// An index past the end of quick_trade_panel falls back to 0; with 3 entries a stored 5
		// becomes 0. Negative values pass through unchanged.
		if (panelType >= getResources().getStringArray(R.array.quick_trade_panel).length) {
			panelType = 0;
		}
		tradePanel = TradePanelFactory.create(panelType);
		tradePanelType = panelType;
		// A panel that sets no height gets the layout's own; one that does sets it when created.
		tradePanelContainer.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
		quickOrderLayout.getLayoutParams().height = LayoutParams.WRAP_CONTENT;

		// The replace is committed asynchronously, which is why the trade button posts its first
		// updateQuote call to the handler after calling this.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.trade_panel_container, tradePanel).commit();
	}

	private void refreshQuote(Order m) {
		// 513: full quote update; other types only carry order book changes
		if (m.getCloseCount() == 513) {
			// A full update is drawn only when exitLots is non-zero. The details dialog is
			// refreshed only when the exitLots delta stored in triggerFlag is non-zero.
			if (m.getExitLots() != 0) {
				if (m.getTriggerFlag() != 0) {
					updateMarketDetails(m);
				}
				updateQuoteTexts(m);
			}
		} else {
			// Best bid and ask are colored against getCommission, or against 0 when that is 0.
			// With a commission of 0, a first price of 10.5 gives a difference of +10.5 and is
			// colored as a rise.
			double prevPrice = 0;
			if (currentMarket.getCommission() != 0) {
				prevPrice = currentMarket.getCommission();
			}

			bestBuyView.setText(TradeTextFormat.colorizeBySignText(
					m.getFirstPrice() - prevPrice,
					priceFormat.format(m.getFirstPrice())));
			bestBuyVolumeView.setText(TradeTextFormat.colorizeBySignText(
					m.getFirstPrice() - prevPrice,
					"(" + m.getFirstVolume() + ")"));
			bestSellView.setText(TradeTextFormat.colorizeBySignText(
					m.getFirstAmount() - prevPrice,
					priceFormat.format(m.getFirstAmount())));
			bestSellVolumeView.setText(TradeTextFormat.colorizeBySignText(
					m.getFirstAmount() - prevPrice,
					"(" + m.getFirstOrders() + ")"));
		}
	}

	/**
	 * Each tick gets exitLots and orderType deltas against whatever currentMarket holds, then
	 * against the tick before it. For example, exitLots 120 followed by 150 gives a triggerFlag of 30.
	 * With an empty list, the quote texts are redrawn from the unchanged currentMarket.
	 */
	private void applyRecentMarkets(List<Order> ms) {
		for (Order m : ms) {
			if (currentMarket != null) {
				m.setTriggerFlag(m.getExitLots() - currentMarket.getExitLots());
				m.setFlowNo(m.getOrderType() - currentMarket.getOrderType());
			}
			currentMarket = m;
		}
		updateQuoteTexts(currentMarket);
	}

	/**
	 * Gathers parsed bars across successful replies. On a one-way reply it sorts them, fills gaps
	 * with flat bars and prepends them to the K-line chart.
	 */
	private class KLineDataCallback extends BaseResponseCallback {

		/**
		 * Close price used to fill bars before the first loaded bar.
		 */
		double price;
		/**
		 * The requested date string, stamped on every filler bar through setSymbol.
		 */
		String symbol;
		List<KLine> bars = new ArrayList<KLine>();

		public KLineDataCallback(double price, String symbol) {
			this.price = price;
			this.symbol = symbol;
		}

		@Override
		public void onResponse(Response response) {
			// A one-way response ends the series; success responses only add to bars.
			if (response.isOneWay()) {
				// If the first bar's period is not the current instrument, the user switched while
				// the request ran, and the whole reply is dropped.
				if (bars.size() > 0
						&& !bars.get(0).getPeriod()
								.equalsIgnoreCase(currentInstrument)) {
					return;
				}
				// Sorted ascending by sequence. Subtraction is safe here because sequences are
				// small minute counts.
				Collections.sort(bars, new Comparator<KLine>() {
					@Override
					public int compare(KLine k1, KLine k2) {
						return k1.getSequence() - k2.getSequence();
					}
				});

				// The trading segments for the product come from the session. fillBackWards is
				// true, so every minute of every segment ends up with a bar.
				Map<String, List<TradeSegment>> segmentMap = (Map<String, List<TradeSegment>>) ConnectionManager
						.getInstance().getSession()
						.getAttribute("com.lk.lktrader.trading_sig");

				Instrument instr = InstrumentCache
						.getInstrumentByCode(currentInstrument);
				String productCode = instr.getProductCode();

				List<TradeSegment> segments = segmentMap.get(productCode);
				bars = buildChartBars(currentInstrument, segments, bars, price, true, symbol);

				kLineChartFragment.prependKLines(bars);
			} else if (response.isSuccess()) {
				try {
					List<KLine> klines = ResponseParser.parseKlines(response
							.getContent());
					bars.addAll(klines);
				} catch (JSONException e) {
					showErrorMessage(
							getResources()
									.getString(
											R.string.k_line_min_k_line_parse),
							e);
					// Both failure paths give prependKLines null, the same call the success path
					// makes with bars.
					kLineChartFragment.prependKLines((List<KLine>) null);
				}
			} else {
				showErrorMessage(
						getResources().getString(R.string.k_line_min_k_line),
						null);
				kLineChartFragment.prependKLines((List<KLine>) null);
			}
		}
	}

	/**
	 * The request runs on appManager's executor with the chosen date as both start and end. The
	 * callback also gets the date for stamping filler bars and the price for filling.
	 */
	@Override
	public void onDateSelected(final String date, final double price) {
		appManager.execute(new Runnable() {
			@Override
			public void run() {
				try {
					SessionManager.getInstance().requestHistoryByDate(
							currentInstrument, date, date,
							new KLineDataCallback(price, date));
				} catch (Exception e) {
					showErrorMessage(getResources().getString(
							R.string.k_line_min_k_line), e);
				}
			}
		});
	}

	/**
	 * Every menu item counts as handled and none has an action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	/**
	 * Positions are drawn first, with strategy lines. Then every active order of the current
	 * instrument gets a black dotted line keyed by getSymbol2.
	 */
	private void refreshOrderMarkers() {
		refreshPositionMarkers(true);
		Map<String, OrderRequest> orders = tradeGear.getOrderMap();
		Collection<OrderRequest> ors = orders.values();
		for (OrderRequest or : ors) {
			if (currentInstrument.equals(or.getAccountId())
					&& appManager.getOrderLine()
					&& StrategyHelper.isOrderActive(or)) {
				timeChartFragment.addMarker(or.getSymbol2(), or.getPriceHigh(),
						TradeTextFormat.buySellLabel(or.getDirection(), priceFormat.format(or.getPriceHigh()), or.getVolume() + ""),
						TimeChartFragment.LineStyle.blackDottedLine);
			}
		}
	}

	/**
	 * Records for the current instrument only. Mode 0 draws TradeOrders with a null code, keyed by
	 * account fields; mode 1 draws those with a code, keyed by that code. onMarket passes false,
	 * so price ticks redraw position lines without strategy lines.
	 */
	private void refreshPositionMarkers(boolean withStrategy) {
		Map<String, List<TradeRecord2>> docMap = tradeGear
				.getInstrumentTradeDocMap();
		List<TradeRecord2> docs = docMap.get(currentInstrument);
		if (docs != null) {
			if (appManager.getPositionDisplayMode() == 0) {
				for (TradeRecord2 doc : docs) {
					if (doc instanceof TradeOrder) {
						TradeOrder od = (TradeOrder) doc;
						if(od.getCode() == null)
						{
							if (appManager.getPositionLine()) {
								timeChartFragment .addMarker(
										od.getAccountId() + od.getDirection() + od.getHedgeFlag()+ od.getOffsetFlag(), od.getPrice(),
										TradeTextFormat.buySellLabelWithAmount( od.getDirection(),priceFormat .format(od.getPrice()),String.valueOf(od.getQuantity()), od.getNetAmount()),
										TimeChartFragment.LineStyle.yellowLine);
							}
							if (withStrategy) {
								drawStrategyLines(od);
							}
						}
					}
				}
			} else {
				for (TradeRecord2 doc : docs) {
					if (doc instanceof TradeOrder) {
						TradeOrder od = (TradeOrder) doc;

						if(od.getCode() != null)
						{
							if ( appManager.getPositionLine()) {
								timeChartFragment.addMarker(
										od.getCode(),
										od.getPrice(), TradeTextFormat.buySellLabelWithAmount( od.getDirection(),priceFormat .format(od.getPrice()),String.valueOf(od.getQuantity()), od.getNetAmount()),
										TimeChartFragment.LineStyle.yellowLine);
							}
							if (withStrategy) {
								drawStrategyLines(od);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Nothing is drawn or removed unless strategy lines are switched on. The keys reuse the
	 * position key plus "1" for stop profit and "2" for stop loss.
	 */
	private void drawStrategyLines(TradeOrder od) {
		if ( appManager.getStrategyLine()) {
			TradeOrder pos = od;
			if (pendingPosition != null) {
				pos = pendingPosition;
			}
			String stopProfitCode;
			String stopLossCode;
			if (appManager.getPositionDisplayMode() == 1) {
				stopProfitCode = pos.getCode() + "1";
				stopLossCode = pos.getCode() + "2";
			} else {
				stopProfitCode = pos.getAccountId() + pos.getDirection()+ pos.getHedgeFlag() + pos.getOffsetFlag() + "1";
				stopLossCode = pos.getAccountId() + pos.getDirection() + pos.getHedgeFlag() + pos.getOffsetFlag()+ "2";
			}

			// Price precision is looked up by the order's getAccountId, the same field that is
			// compared elsewhere with instrument codes.
			NumberFormat format = TradeTextFormat.getPrecisionFormat(od.getAccountId());

			TradeStrategy profitStrategy = StrategyHelper
					.buildProfitStrategy(od);
			if (profitStrategy != null) {
				// strategy type 3: trailing stop, drawn relative to the position price until triggered
				if (profitStrategy.getStrategyType() == 3) {
					if (!profitStrategy.isTriggered()) {
						double price;
						// Direction 1 adds the threshold and any other direction subtracts it.
						// With a position price of 100 and a threshold of 5, the line sits at 105
						// or 95.
						if (pos.getDirection() == 1) {
							price = pos.getPrice()
									+ profitStrategy.getStrategyThreshold();
						} else {
							price = pos.getPrice()
									- profitStrategy.getStrategyThreshold();
						}
						timeChartFragment.addMarker(stopProfitCode, price,
								getResources()
										.getString(R.string.profit_limit)
										+ format.format(price),
								TimeChartFragment.LineStyle.redDottedLine);
					} else {
						// Once triggered, the line moves to the position's stop price if a peak
						// price exists. Otherwise it is drawn at 0.
						if (profitStrategy.getPeakPrice() > 0) {
							timeChartFragment.addMarker(
									stopProfitCode,
									pos.getStopPrice(),
									getResources().getString(
											R.string.profit_limit)
											+ format.format(pos.getStopPrice()),
									TimeChartFragment.LineStyle.redLine);
						} else {
							timeChartFragment.addMarker(
									stopProfitCode,
									0D,
									getResources().getString(
											R.string.profit_limit)
											+ format.format(0D),
									TimeChartFragment.LineStyle.redLine);
						}
					}
				} else {
					timeChartFragment.addMarker(
							stopProfitCode,
							pos.getStopPrice(),
							getResources().getString(R.string.profit_limit)
									+ format.format(pos.getStopPrice()),
							TimeChartFragment.LineStyle.redLine);
				}
			} else {
				timeChartFragment.removeMarker(stopProfitCode);
			}

			// The stop-loss line is placed at od.getFee() and labeled with that value.
			TradeStrategy lossStrategy = StrategyHelper.buildLossStrategy(od);
			if (lossStrategy != null) {
				timeChartFragment.addMarker(stopLossCode, od.getFee(),
						getResources().getString(R.string.loss_limit)
								+ format.format(od.getFee()),
						TimeChartFragment.LineStyle.greenLine);
			} else {
				timeChartFragment.removeMarker(stopLossCode);
			}
		}
	}

	/**
	 * Exceptions from the quote service are reported and logged with the instrument code rather
	 * than escaping from onPause.
	 */
	private void subscribeInstrument() {
		try {
			TradeServiceHolder.getInstance().unsubscribeQuote(currentInstrument, this);
			subscribed = true;
		} catch (Exception e) {
			showErrorMessage("", e);
			Log.e(this.getClass().toString(), "something went wrong:"
					+ currentInstrument);
		}
	}

	/**
	 * Sets up every view, chart and data request for newcode. An unknown code shows a message and
	 * returns before anything changes, so the old instrument and its subscription stay in place.
	 */
	private void switchInstrument(String oldcode, String newcode) {
		lastRequestTime = System.currentTimeMillis();
		needRecentData = true;

		Instrument instrument = InstrumentCache.getInstrumentByCode(newcode);
		if (instrument == null) {
			appManager.showMessage(getResources().getString( R.string.trade_instrument_not_exist));
			return;
		}
		// The old quote subscription is dropped only when a different code replaces it. The first
		// load and resumes pass null and keep it.
		if ((oldcode != null) && (!oldcode.equals(newcode))) {
			TradeServiceHolder.getInstance().unsubscribeQuote(oldcode, this);
		}

		// responseCount, currentMarket and recentResult are reset together, so onDataLoaded waits
		// for two fresh replies for the new code.
		responseCount = 0;
		currentInstrument = newcode;
		currentMarket = new Order(currentInstrument);

		recentResult = null;
		// getInstrumentCode returns the instrument's trading day; onDataLoaded may replace it with
		// the loader's currency.
		currentMarketCode =getInstrumentCode(newcode);
		priceFormat = TradeTextFormat.getPrecisionFormat(newcode);

		// Both charts receive the old and the new code.
		timeChartFragment.setProduct(oldcode, newcode);
		kLineChartFragment.setSymbol(oldcode, newcode);
		assistTouchFragment.setContractCode(newcode);

		if (tradePanel != null) {
			tradePanel.showMessage(newcode);
		}

		if( timeChartSettingFragment != null ){
			timeChartSettingFragment.loadSymbol(newcode);
		}

		resetQuoteViews();
		instrumentCodeText.setText(currentInstrument.toUpperCase(Locale.US));
		instrumentNameText.setText(instrumentMap.get(newcode).getScName());
		// The new subscription is made only after the views are reset, so incoming ticks land on
		// cleared texts.
		TradeServiceHolder.getInstance().subscribeQuoteWithFlag(newcode, this, true);

		// The favorite box is set from the stored list itself, not from the local favList.
		favCheckBox.setChecked(appManager.getExchangeList("FAVLIST").contains(newcode));

		// Success and error both call onDataLoaded, so the reply count always advances. On error
		// recentResult stays null and no history is applied.
		KLineLoader loader = new KLineLoader(new LoadListener() {
			@Override
			public void onSuccess(Object result) {
				recentResult = (TradeConfig) result;
				onDataLoaded();
			}

			@Override
			public void onError(String message, Exception e) {
				appManager.showError(message, e);
				onDataLoaded();
			}
		}, newcode, currentMarketCode, this);
		appManager.execute(loader);

		// onRecentMarket and onFailure make the other onDataLoaded call that the history step
		// waits for.
		TradeServiceHolder.getInstance().initQuote(newcode, 30);

	}

	/**
	 * Applies history once per switch. The loader's success, then the recent reply, gives counts 1
	 * and 2, and only the second call draws. A later recent reply finds needRecentData false and
	 * is ignored.
	 */
	private void onDataLoaded() {
		responseCount++;
		// If the loader failed, the count still reaches 2 but recentResult stays null, so nothing
		// is drawn until the next switch.
		if (responseCount >= 2 && recentResult != null && needRecentData) {		
			double prevClose;
			// The live tick's commission is preferred as the previous close; the loader's balance
			// is used only while no tick carries one.
			if (currentMarket.getCommission() != 0) {
				prevClose = currentMarket.getCommission();
			} else {
				prevClose = recentResult.getBalance();
			}
			timeChartFragment.setHistory(recentResult.getOrders(), prevClose);
			refreshOrderMarkers();
       
			if (recentResult.getCurrency() != null) {
				currentMarketCode = recentResult.getCurrency();
			}
			// Loaded bars are prepended before the K-line data is set, using the same previous
			// close as the time chart.
			kLineChartFragment.prependKLines(recentResult.getPositions());
			kLineChartFragment.setKLineData(recentResult.getOrders(), recentResult.isEnabled(), prevClose);
			needRecentData = false;
		}
	}

	private void resetQuoteViews() {
		lastPriceView.setText("-");
		priceChangeView.setText("-");
		priceChangeRatioView.setText("0.00%");
		highestPriceView.setText("-");
		lowestPriceView.setText("-");
		bestBuyView.setText("-");
		bestSellView.setText("-");
		bestSellVolumeView.setText("-");
		bestBuyVolumeView.setText("-");
		// Zero volume on both sides splits the bid and ask bar into two equal halves.
		updateBidAskBar(0, 0);
	}

	/**
	 * Each chart fragment calls this once its view exists. The second call marks the charts ready
	 * and does the first load. After onViewDestroyed lowers the count, a new ready call brings it
	 * back to 2.
	 */
	@Override
	public void onChartReady() {
		readyCount++;
		if (readyCount == 2) {
			chartsReady = true;
			switchInstrument(null, currentInstrument);
		}
	}


	/**
	 * The Calendar argument is not read. The result is true only when currentMarket's getCode
	 * contains the value getInstrumentCode returns for its symbol.
	 */
	private boolean isInTradingSession( Calendar time) {
		if(currentMarket!=null)
		  return currentMarket.getCode().contains(getInstrumentCode(currentMarket.getSymbol()));
		else
 		  return false;
	}

	// Fills the gaps between the loaded bars with flat bars so every minute of the trading segments has one.
	private List< KLine > buildChartBars(final String instrCode,
			final List< TradeSegment > tslist,
			final List< KLine > data,
			double prevClose, boolean fillBackWards,final String expectTradeDate) {
		// Segments are read in order as minute ranges from getSequence to getEndSequence
		// inclusive. Example: segment 0–4 with bars at minutes 0 and 3 gives bar 0, filler bars 1
		// and 2 at bar 0's end price, bar 3, and filler bar 4 from the backward fill.
		List<KLine > newList = new ArrayList<KLine>();
		boolean initialized = false;

		Iterator<TradeSegment> it = tslist.iterator();
		TradeSegment ts = it.next();
		int startim = ts.getSequence();
		KLine lastKLine = null;
		// -1500 marks that no bar has been placed yet
		int currentStart = -1500;
		boolean continuousFlag;
		int tim;
		KLine currentKLine;
		for (int i = 0; i < data.size(); ++i) {
			currentKLine = data.get(i);
			// Each bar's sequence is first converted with TimeUtils.normalizeStartMinute, then
			// compared with segment minutes.
			tim = TimeUtils.normalizeStartMinute(currentKLine.getSequence());
			continuousFlag = true;
			if (!initialized) {
				// Bars before the first segment start are skipped. A later first bar gets filler
				// bars from the segment start at prevClose.
				if (tim < startim) {
					continue;
				} else if (tim == startim) {
				} else {
					ts = fillBars(startim, tim, prevClose, it, ts, newList,expectTradeDate);
				}
				initialized = true;
			} else {
				if (currentStart < tim) {
					ts = fillBars(currentStart, tim, lastKLine.getEndPrice(), it, ts, newList,expectTradeDate);
				} else if (currentStart > tim) {
					continuousFlag = false;
				}
			}
			if (continuousFlag) {
				lastKLine = currentKLine;
				newList.add(lastKLine);
				// A bar inside its segment moves the next expected minute by one. A bar at the
				// segment end jumps to the next segment's start, or returns at once when no
				// segment is left, skipping the trailing fill.
				if (tim < ts.getEndSequence()) {
					currentStart = tim + 1;
				} else {
					if (!it.hasNext()) {
						return newList;
					}
					ts = it.next();
					currentStart = ts.getSequence();
				}
			}
		}

		// Trailing filler bars repeat the last real bar's end price, or prevClose when no bar was
		// placed.
		double lastPrice = prevClose;
		if (lastKLine != null) {
			lastPrice = lastKLine.getEndPrice();
		}

		// With no placed bar, filling starts at the first segment's start; with empty data every
		// segment is filled at prevClose.
		if (currentStart == -1500) {
			currentStart = startim;
		}

		if (fillBackWards) {
			int lastTime;
			// Each pass fills to the end of the current segment and moves to the next one. Once
			// the iterator is exhausted, fillBars returns the same segment, its start equals
			// lastTime, and the loop stops.
			do {
				lastTime = ts.getSequence();
				ts = fillBars(currentStart, ts.getEndSequence() + 1, lastPrice, it, ts, newList,expectTradeDate);
				currentStart = ts.getSequence();
			} while (ts.getSequence() != lastTime);
		} else {
			// Without backward filling, bars are filled only up to the current server minute. This
			// happens only for non-general exchanges, when the server date equals expectTradeDate,
			// and when isInTradingSession holds.
			Instrument instr = InstrumentCache.getInstrumentByCode(instrCode);
			if( !InstrumentCache.isGeneralExchange( instr )){
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(TimeUtils.currentServerTime());
 				if ( TimeUtils.formatDate(c).equals(expectTradeDate) ) {
					int endTime = (TimeUtils.toSessionMinute(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
					if( isInTradingSession(c) && currentStart <= endTime){
						fillBars(currentStart, endTime + 1, lastPrice, it, ts, newList,expectTradeDate);
					}
				}
			}
		}
		return newList;
	}

	/**
	 * Adds flat bars from start up to end, with end exclusive, crossing into later segments as
	 * needed, and returns the segment where filling stopped. With segments 0–4 and 10–14,
	 * fillBars(3, 12) adds 3, 4, 10 and 11 and returns the second segment.
	 */
	private TradeSegment fillBars(int start, int end,
			double lastPrice, Iterator< TradeSegment > iter,
			TradeSegment ts, List< KLine > newList, String tradeDate) {
		TradeSegment tmptradeSegment = ts;
		// An end past this segment fills to its last minute inclusive, then recurses from the next
		// segment's start. When no segment is left, it stops and returns this segment.
		if (end > tmptradeSegment.getEndSequence()) {
			for (int i = start; i <= tmptradeSegment.getEndSequence(); ++i) {
				KLine bars = new KLine();
				bars.setPeriod(currentInstrument);
				bars.setSequence(i);
				bars.setStartPrice(lastPrice);
				bars.setEndPrice(lastPrice);
				bars.setHighestPrice(lastPrice);
				bars.setLowestPrice(lastPrice);
				bars.setAveragePrice(lastPrice);
				bars.setSymbol(tradeDate);
				newList.add(bars);
			}

			if (iter.hasNext()) {
				tmptradeSegment = iter.next();

				tmptradeSegment = fillBars(tmptradeSegment.getSequence(), end,
						lastPrice, iter, tmptradeSegment, newList,tradeDate);
			}
		} else {
			// Filler bars carry lastPrice as every price, currentInstrument as the period (which
			// KLineDataCallback checks) and the trade date as the symbol.
			for (int i = start; i < end; ++i) {
				KLine bars = new KLine();
				bars.setPeriod(currentInstrument);
				bars.setSequence(i);
				bars.setStartPrice(lastPrice);
				bars.setEndPrice(lastPrice);
				bars.setHighestPrice(lastPrice);
				bars.setLowestPrice(lastPrice);
				bars.setAveragePrice(lastPrice);
				bars.setSymbol(tradeDate);
				newList.add(bars);
			}
		}

		return tmptradeSegment;
	}

	/**
	 * Installs the custom action bar and wires previous, next and the current-instrument button to
	 * onClick.
	 */
	@SuppressLint("InflateParams")
	@Override
	protected void initPage() {
		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.actionbar_marketchart);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout_root_actionbar);
		LayoutParams params = layout.getLayoutParams();
		actionBarHeight = params.height;

		instrumentCodeText=(TextView) findViewById(R.id.instrument_code_id);
		instrumentNameText=(TextView) findViewById(R.id.instrument_code_name);
		View nextItem = findViewById(R.id.next_item);
		View previousItem = findViewById(R.id.previous_item);
		LinearLayout currentItem=(LinearLayout) findViewById(R.id.current_instrument);
		previousItem.setOnClickListener(this);
		nextItem.setOnClickListener(this);
		currentItem.setOnClickListener(this);


 	}

	private void initFavListPopup() {

		View view =LayoutInflater.from(getApplicationContext()).inflate(com.lk.jgjtrader.R.layout.popupwindow_marketchart_favlist,null);
		// Sizes are density-scaled with rounding; a scale of 2 gives 280 by 200 pixels. onClick
		// replaces the height each time the popup opens.
		int width = (int)(140 * appManager.getScale() + 0.5f);
		int height = (int)(100 * appManager.getScale() + 0.5f);
		favlistPopup = new PopupWindow(view, width, height);
		favlistPopup.setContentView(view);
		// A transparent background together with focus is what lets a PopupWindow close on an
		// outside touch on older platform versions.
		ColorDrawable dw = new ColorDrawable(0x00000000);
		favlistPopup.setBackgroundDrawable(dw);
		favlistPopup.setFocusable(true);


		favList = appManager.getExchangeList("FAVLIST");
		ListView instrumentList = (ListView) view.findViewById(R.id.instrument_list);
		favAdapter = new FavInstrumentAdapter(MarketChartActivity.this, R.layout.item_marketchart_popuwindow_favlist,favList);
		instrumentList.setAdapter(favAdapter);
		instrumentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// currentIndex is updated only if the chosen code is in instrumentCodes. The
				// switch happens only for a different code, and the popup closes either way.
				selectedInstrument = (String) favAdapter.getItem(position);
				for( int i=0; i<instrumentCodes.length; ++i ){
					if( instrumentCodes[i].equals(selectedInstrument) ){
						currentIndex = i;
						break;
					}
				}
				String oldcode = currentInstrument;
				if( !selectedInstrument.equals(currentInstrument) ){
					switchInstrument(oldcode, selectedInstrument);
				}

				favlistPopup.dismiss();
			}
		});
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();

			break;
		case R.id.previous_item:
			if (ClickThrottle.isDoubleTap())
				break;
			// Adding the length before subtracting keeps the index non-negative; with 5 codes,
			// index 0 goes to 4.
			currentIndex = (currentIndex + instrumentCodes.length - 1) % instrumentCodes.length;
			selectInstrument(instrumentCodes[currentIndex]);
			break;

		case R.id.next_item:
			if (ClickThrottle.isDoubleTap())
				break;
			// With 5 codes, index 4 wraps to 0.
			currentIndex = (currentIndex + 1) % instrumentCodes.length;
			selectInstrument(instrumentCodes[currentIndex]);
			break;

		case R.id.current_instrument:
			// The popup height is 25 scaled units per favorite, capped at 12 items. At scale 2, 3
			// favorites give 150 pixels and 20 favorites give 600.
			int favCount=appManager.getExchangeList("FAVLIST").size();
			if(favCount==0)
			{
				appManager.showMessage(getResources().getString(R.string.k_line_null_favlist));
				break;
			}
			else if(favCount<12) {
				favlistPopup.setHeight((int) (favCount * appManager.getScale() * 25.0F + 0.5F));
			} else {
				favlistPopup.setHeight((int) (appManager.getScale() * 12.0F * 25.0F + 0.5F));
			}
			// The x offset centers the popup under the code text; it is negative when the popup is
			// wider than the text.
			favlistPopup.showAsDropDown(instrumentCodeText, (int) (instrumentCodeText.getWidth() - favlistPopup.getWidth()) / 2,0);
            break;

		case com.lk.jgjtrader.R.id.search:
			showSettingPopup(0);
			break;

		case R.id.favlist_operate:
			if(currentInstrument!=null)
			{
				String operateStr;
				// The favorite is toggled both in the local favList and in appManager. The check
				// box changes its own state through the click.
				if(favList.contains(currentInstrument)) {
					favList.remove(currentInstrument);
					operateStr=getResources().getString(R.string.k_line_remove_favlist);
				}
				else {
					favList.add(currentInstrument);
					operateStr=getResources().getString(R.string.k_line_add_favlist);
				}
				appManager.toggleFavorite(currentInstrument);
				favAdapter.notifyDataSetChanged();
		        appManager.showMessage(operateStr);
			}
			break;
            case R.id.instrument_info:
				showMarketDetails();
			break;
		case com.lk.jgjtrader.R.id.btn_account:
			PersonalCenterDialogFragment dialog = new PersonalCenterDialogFragment();

			dialog.setHideLogout(true);
			dialog.show( getSupportFragmentManager(), "");
			break;
		case com.lk.jgjtrader.R.id.global_market:
			// Does nothing until a quote object exists; the dialog gets the current price.
			if (currentMarket != null) {
				InstrumentDetailDialogFragment.show2(getSupportFragmentManager(), currentInstrument, currentMarket.getPrice());
			}
				break;	
 
		case com.lk.jgjtrader.R.id.btn_trade_record_entertainment:
			 
			new TradeRecordEntertainmentDialogFragment().show( getSupportFragmentManager(), "");
		break;

		case R.id.trade_record:
			if (!ClickThrottle.isDoubleTap()) {
				// The dialog is created once; later presses refresh it before showing it again.
				if (tradeRecordDialog == null) {
					tradeRecordDialog = new TradeRecordDialogFragment();
				} else {
					tradeRecordDialog.refresh();
				}
				tradeRecordDialog.show(getSupportFragmentManager(), null);
			}
			break;

		case R.id.trade:
			// A different stored panel type builds a new panel. Showing it is posted to the
			// handler so the fragment transaction commits before updateQuote reaches the panel.
			if (!tradePanelShown) {
				if (tradePanelType != appManager
						.getQuickTradePanel()) {
					switchTradePanel(appManager
							.getQuickTradePanel());
					handler.post(new Runnable() {
						@Override
						public void run() {
							quickOrderLayout.setVisibility(View.VISIBLE);
							ViewAnimator.animateIn( quickOrderLayout );
							tradePanel.updateQuote(currentMarket);
						}
					});
				} else {
					quickOrderLayout.setVisibility(View.VISIBLE);
					ViewAnimator.animateIn( quickOrderLayout );
					tradePanel.updateQuote(currentMarket);
				}
				tradePanelShown = true;
			}
			break;

		case com.lk.jgjtrader.R.id.btn_express:
			new ExpressDialogFragment().show(getSupportFragmentManager(), "");
			break;
			case R.id.query:
				if (!ClickThrottle.isDoubleTap()) {
					if (queryDialog == null) {
						queryDialog = new QueryDialogFragment();
					}
					queryDialog.show(getSupportFragmentManager(), "信息查询DialogFragment");
				}
				break;

		case R.id.setting:
			// Pager page 0 (time chart) opens popup tab 1 and page 1 (K-line) opens tab 2.
			showSettingPopup(chartViewPager.getCurrentItem()+1);
			// The guide overlay is shown once, because the option is reset right after.
			if( appManager.getOptionEnabled("com.lk.lktrader.general.time_guide")){
				OverlayHelper.addOverlayView(
					LayoutInflater.from(this).inflate(R.layout.viewstub,null)
					, this);
				appManager.resetBooleanOption("com.lk.lktrader.general.time_guide");
			}
			break;

		case R.id.img_pull_down:
			hideQuickOrder();
			break;
		default:
			break;
		}
	}

	private void initChartPager() {
		List<Fragment> fragments = new ArrayList< Fragment >();
		chartViewPager = (ViewPager) findViewById(com.lk.jgjtrader.R.id.marketchart_viewpager);
		timeChartFragment = new TimeChartFragment();
		kLineChartFragment = new KLineChartFragment();
		// The list order fixes the pages: 0 is the time chart and 1 is the K-line chart, which the
		// +1 mapping in the setting handlers relies on.
		fragments.add(timeChartFragment);
		fragments.add(kLineChartFragment);
		ChartPagerAdapter adapter =
				new ChartPagerAdapter(getSupportFragmentManager(), fragments);
		chartViewPager.setAdapter(adapter);
		chartViewPager.setCurrentItem(0);
	}

	/**
	 * Serves the fixed list of chart fragments to the pager; a null list yields no pages.
	 */
	private class ChartPagerAdapter extends FragmentPagerAdapter {

	    private List<Fragment> fragments;

		public ChartPagerAdapter(FragmentManager fragmentManager,
				List<Fragment> fgl) {
			super(fragmentManager);
			fragments = fgl;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments != null ? fragments.get(position) : null;
		}

		@Override
		public int getCount() {
			return fragments != null ? fragments.size() : 0;
		}
	}

	/**
	 * Returns the cached instrument's trading day; a code missing from the cache fails on the null
	 * instrument.
	 */
	private String getInstrumentCode(String instrument) {
		Instrument instr = InstrumentCache.getInstrumentByCode(instrument);
		return instr.getTradingDay();
	}

	public void showErrorMessage(String title, Exception e) {
		appManager.showError(title, e);
	}

	private void bindQuoteViews() {
		navigationBar = findViewById(com.lk.jgjtrader.R.id.navigationBar);
		instrumentInfoView=findViewById(R.id.viewgroup_instrument_info);
		lastPriceView = (TextView) findViewById(com.lk.jgjtrader.R.id.lastPrice);
		priceChangeView = (TextView) findViewById(com.lk.jgjtrader.R.id.price_change);
		priceChangeRatioView = (TextView) findViewById(com.lk.jgjtrader.R.id.price_change_ratio);
		highestPriceView = (TextView) findViewById(com.lk.jgjtrader.R.id.highest_price);
		lowestPriceView = (TextView) findViewById(com.lk.jgjtrader.R.id.lowest_price);
		bestBuyView = (TextView) findViewById(com.lk.jgjtrader.R.id.best_buy);
		bestSellView = (TextView) findViewById(com.lk.jgjtrader.R.id.best_sell);
		bestBuyIndicator = findViewById(com.lk.jgjtrader.R.id.best_buy_indicator);
		bestSellIndicator = findViewById(com.lk.jgjtrader.R.id.best_sell_indicator);
		bestSellVolumeView = (TextView) findViewById(com.lk.jgjtrader.R.id.best_sell_volume);
		bestBuyVolumeView = (TextView) findViewById(com.lk.jgjtrader.R.id.best_buy_volume);
		favCheckBox = (CheckBox) findViewById(com.lk.jgjtrader.R.id.favlist_operate);
		favCheckBox.setChecked(appManager.getExchangeList("FAVLIST").contains(currentInstrument));
	}

	/**
	 * Throttled against double taps. The dialog is created once, shown only if not already added,
	 * then given the current quote. refreshQuote keeps it updated afterwards.
	 */
	private synchronized void showMarketDetails() {
		if (ClickThrottle.isDoubleTap()) {
			return;
		}

		if (marketDetailsDialog == null) {
			marketDetailsDialog = new MarketDetailsDialogFragment();
		}

		if(!marketDetailsDialog.isAdded()) {
			marketDetailsDialog.show(getSupportFragmentManager(), "");
		}

		updateMarketDetails(currentMarket);
	}

	private void updateMarketDetails(Order m) {
		if (marketDetailsDialog != null) {
			marketDetailsDialog.setOrder(m);
		}
	}

	private void updateQuoteTexts(Order m) {
		// Every header value is colored by its difference from getCommission. Price 102 against
		// 100 shows a change of 2 and a ratio of 100×2/100 = 2%.
		double prevPrice = m.getCommission();

		NumberFormat percentFormat = TradeTextFormat.getPriceFormat();

		CharSequence sequence = TradeTextFormat.colorizeBySignText(m.getPrice() - prevPrice,priceFormat.format(m.getPrice()));
		lastPriceView.setText(sequence);

		sequence=TradeTextFormat.colorizeBySignText(m.getPrice() - prevPrice,priceFormat.format(m.getPrice() - prevPrice));
		priceChangeView.setText(sequence );

		sequence=TradeTextFormat.colorizeBySignText(m.getPrice() - prevPrice,percentFormat.format(100.0 * (m.getPrice() - prevPrice ) / prevPrice )+ "%");
		priceChangeRatioView.setText(sequence);

		// Unlike refreshQuote's order-book branch, these best bid and ask texts are not colored.
		bestBuyView.setText(priceFormat.format(m.getFirstPrice()));
		bestBuyVolumeView.setText(String.valueOf(m.getFirstVolume()));
		bestSellView.setText(priceFormat.format(m.getFirstAmount()));
		bestSellVolumeView.setText(String.valueOf(m.getFirstOrders()));
		sequence = TradeTextFormat.colorizeBySignText(m.getStopPrice() - prevPrice,priceFormat.format(m.getStopPrice()));
		highestPriceView.setText(sequence);
		sequence = TradeTextFormat.colorizeBySignText(m.getFilledPrice() - prevPrice,priceFormat.format(m.getFilledPrice()));
		lowestPriceView.setText(sequence);
		updateBidAskBar(m.getFirstVolume(), m.getFirstOrders());
	}

	/**
	 * The sell indicator's share of the parent width is agg/(volume+agg), and the buy indicator
	 * takes the rest. With a width of 200, volume 30 and agg 10, the sell side gets 50 and the buy
	 * side 150. The parent's layout-param width is used, not its measured width.
	 */
	private void updateBidAskBar(int volume, int agg) {
		int totalVolume = volume + agg;
		ViewGroup viewPar = (ViewGroup) bestBuyIndicator.getParent();
		LayoutParams par = viewPar.getLayoutParams();

		LayoutParams blp = bestBuyIndicator.getLayoutParams();
		LayoutParams slp = bestSellIndicator.getLayoutParams();

		int bar = 0;
		if (totalVolume <= 0) {
			bar = par.width / 2;
		} else {
			bar = (int) ((1.0f * agg / totalVolume) * par.width);
		}
		blp.width = par.width - bar;
		slp.width = bar;

		bestBuyIndicator.requestLayout();
		bestSellIndicator.requestLayout();
	}

	private void showSettingPopup(int pos) {
		// The popup stays closed until history for the current instrument has been applied.
		if(needRecentData)
		{
			return;
		}

		if(null == settingPopup)
		{
			initSettingPopup();
		}

		instrumentSearchFragment.refreshList();

		searchView.setVisibility(View.INVISIBLE);
		klineSettingView.setVisibility(View.INVISIBLE);
		timeChartSettingView.setVisibility(View.INVISIBLE);
		settingSelectedFlag.setVisibility(View.INVISIBLE);
		searchSelectedFlag.setVisibility(View.INVISIBLE);
		searchCheckBox.setChecked(false);
		settingCheckBox.setChecked(false);

		// Tab 0 shows search, tab 1 the time chart settings and tab 2 the K-line settings. Any
		// other value leaves all three hidden.
		if( pos == 0 ){
			searchCheckBox.setChecked(true);
			searchSelectedFlag.setVisibility(View.VISIBLE);
			searchView.setVisibility(View.VISIBLE);
		} else if( pos == 1 ){
			settingCheckBox.setChecked(true);
			settingSelectedFlag.setVisibility(View.VISIBLE);
			timeChartSettingView.setVisibility(View.VISIBLE);
		} else if( pos == 2 ) {
			settingCheckBox.setChecked(true);
			settingSelectedFlag.setVisibility(View.VISIBLE);
			klineSettingView.setVisibility(View.VISIBLE);
		}

		settingPopup.showAtLocation(instrumentNameText, Gravity.BOTTOM, 0, 0);
	}

	private void initSettingPopup() {
		View popupView = View.inflate(this, com.lk.jgjtrader.R.layout.popupwindow_marketchart_setting, null);
		// Focusable, full width, and transparent so that outside touches close it.
		settingPopup = new PopupWindow( popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		settingPopup.setBackgroundDrawable(new ColorDrawable(0));
		settingPopup.setAnimationStyle(android.R.style.Animation_InputMethod);


		klineSettingView=popupView.findViewById(R.id.kline_setting_fragment);
		timeChartSettingView=popupView.findViewById(R.id.timechart_setting_fragment);
		settingSelectedFlag=popupView.findViewById(R.id.itemSettingSelectedFlag);
		settingCheckBox= (CheckBox) popupView.findViewById(R.id.button_setting);
		searchView=popupView.findViewById(R.id.search_fragment);
		searchCheckBox= (CheckBox) popupView.findViewById(R.id.button_search);
		searchSelectedFlag=popupView.findViewById(R.id.item_search_selected_flag);

		popupView.findViewById(R.id.setting).setOnClickListener(new  OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettingPopup(chartViewPager.getCurrentItem()+1);
			}
		});
		popupView.findViewById(R.id.search).setOnClickListener(new  OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettingPopup(0);
			}
		});

		instrumentSearchFragment = (InstrumentSearchFragment)getSupportFragmentManager()
				.findFragmentById(R.id.search_fragment);
		// Any instrument's mark can be toggled here, not just the current one. Afterwards the
		// header favorite box is re-synced from favList for the current instrument.
		instrumentSearchFragment.setListener(new SearchFragment.SearchListener() {
			@Override
			public void onMarkChanged(String instrument,Instrument instrData, boolean selectionState, boolean all) {
				String operateStr=null;
				if (currentInstrument != null) {
					if(favList.contains(instrument)){
						favList.remove(instrument);
						operateStr = getResources().getString(R.string.k_line_remove_favlist);
					}
					else {
						favList.add(instrument);
						operateStr = getResources().getString(R.string.k_line_add_favlist);
					}
					appManager.toggleFavorite(instrument);
					favCheckBox.setChecked(favList.contains(currentInstrument));
					favAdapter.notifyDataSetChanged();
					appManager.showMessage(operateStr);
				}
			}
			@Override
			public void onInstrumentClicked( EditText text, String instrument) {
				selectInstrument(instrument);
			}
		});

		// Once this is non-null, switchInstrument reloads it with each new code. The time chart
		// also reports selections to it.
		timeChartSettingFragment = 
				(TimeChartSettingFragment) getSupportFragmentManager()
				.findFragmentById(R.id.timechart_setting_fragment);
		timeChartSettingFragment.loadSymbol(currentInstrument);
		timeChartFragment.setSelectionListener(timeChartSettingFragment);
	}

	/**
	 * Does nothing for the current code. For any other code the index is updated after the switch;
	 * a code missing from instrumentCodes leaves it as it was.
	 */
	public void selectInstrument(String instrument) {
		if(!instrument.equals(currentInstrument)) {
			switchInstrument(currentInstrument, instrument);
			for (int i = 0; i < instrumentCodes.length; ++i) {
				if (instrumentCodes[i].equals(instrument)) {
					currentIndex = i;
					break;
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Landscape hides the navigation bar, the info block and the action bar and goes
		// fullscreen; portrait restores them. Other orientations change nothing.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			navigationBar.setVisibility(View.GONE);
			instrumentInfoView.setVisibility(View.GONE);
			setImmersiveMode(false);
			ActionBar actionBar=getActionBar();
			actionBar.hide();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			instrumentInfoView.setVisibility(View.VISIBLE);
			navigationBar.setVisibility(View.VISIBLE);
			setImmersiveMode(true);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getActionBar().show();
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Status bar tint and translucency are changed only on KitKat or later.
	 */
	private void setImmersiveMode(boolean flag) {
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
			InstrumentUtil bar = getStatusBarTint();
			if( bar != null ){
				bar.setTintEnabled(flag);
			}
			setTranslucent(this, flag);
		}
	}

	/**
	 * This and the following chart-setting callbacks only forward to the K-line fragment.
	 */
	@Override
	public void zoomOut() {
		kLineChartFragment.zoomOut();
	}

	@Override
	public void zoomIn() {
		kLineChartFragment.zoomIn();
	}

	@Override
	public void moveChart(int direction) {
		kLineChartFragment.onScrollStep(direction);
	}

	@Override
	public void setAverageVisible(boolean flag) {
		kLineChartFragment.setAverageVisible(flag);
	}

	/**
	 * Returns the instrument name text, the same view the settings popup is anchored to.
	 */
	@Override
	public View getChartView() {
		return instrumentNameText;
	}

    @Override
	public void setAveragePeriod(int period) {
		kLineChartFragment.refreshMovingAverage(period);
	}

	@Override
	public void setIndicatorVisible(boolean flag) {
		kLineChartFragment.setIndicatorVisible(flag);
	}

	/**
	 * A long press on the chart refreshes the trade panel, if one has been built.
	 */
	@Override
	public void onLongPressStart() {
		if (tradePanel != null) {
			tradePanel.refresh();
		}
	}

	/**
	 * Unlike selectInstrument, this switches even to the same code, which reloads its history and
	 * quotes.
	 */
	@Override
	public void onPanelMessage(String code) {
		String oldcode = currentInstrument;
		switchInstrument(oldcode, code);
		for( int i=0; i<instrumentCodes.length; ++i ){
			if( instrumentCodes[i].equals(code) ){
				currentIndex = i;
				break;
			}
		}
	}

	/**
	 * Gear readiness, gear updates and refresh all end in a full redraw of the markers.
	 */
	@Override
	public void onTradeGearReady(TradeGear gear) {
		onGearSelected(gear);
	}

	@Override
	public void onGearUpdated(TradeGear gear) {
		onGearSelected(gear);
	}

	@Override
	public void onInstrumentChanged(String code) {
		onPanelMessage(code);
	}

	@Override
	public void onContractSelected(String code) {
		onPanelMessage(code);
	}

	@Override
	public void onRangeChanged(double price1, double price2, boolean top) {

		timeChartFragment.setVisibleRange(price1,price2,top);
	}

	/**
	 * The mode value is used directly as a View visibility constant.
	 */
	@Override
	public void onModeChanged(int mode) {
		findViewById(com.lk.jgjtrader.R.id.assisttouch).setVisibility(
				mode);
	}

	/**
	 * All markers are cleared, then orders and positions are redrawn with strategy lines.
	 */
	@Override
	public void onGearSelected(TradeGear gear) {
		timeChartFragment.clearMarkers();
		refreshOrderMarkers();
	}

	@Override
	public void refresh() {
		onGearSelected(tradeGear);
	}

	/**
	 * Floors the count at 0 and blocks reloads until both charts are ready again.
	 */
	@Override
	public void onViewDestroyed() {
		readyCount--;
		if (readyCount < 0) {
			readyCount = 0;
		}
		chartsReady = false;
	}

	/**
	 * The panel is reset before hiding. Visibility is set to GONE before animateOut runs.
	 */
	private void hideQuickOrder() {
		tradePanel.reset();
		quickOrderLayout.setVisibility(View.GONE);
		ViewAnimator.animateOut( quickOrderLayout );
		tradePanelShown = false;
	}

	/**
	 * The panel sets both heights in pixels and makes the quick order layout non-closable.
	 */
	@Override
	public void onGearChanged(int panelSize, int fillSize) {
		((RelativeLayout.LayoutParams) tradePanelContainer.getLayoutParams()).height = panelSize;
		tradePanelContainer.requestLayout();
		((RelativeLayout.LayoutParams) quickOrderLayout.getLayoutParams()).height = fillSize;
		quickOrderLayout.setCloseable(false);
		quickOrderLayout.requestLayout();
	}

	/**
	 * A failed recent request still counts as one of the two replies onDataLoaded waits for.
	 */
	@Override
	public void onFailure(String message, Exception exception) {
		showErrorMessage(getResources().getString(
				R.string.k_line_recent_response), exception);
		onDataLoaded();
	}

	@Override
	public void onMarket(Order m) {
		boolean refreshed = false;
		// A full quote sets refreshed when the price moved. If the held quote has exitLots, the
		// tick's deltas are stored and the tick is merged; otherwise the tick replaces it.
		// Example: exitLots 500 then 520 stores 20.
		if (m.getCloseCount() == 513) {
			refreshed = (currentMarket.getPrice() - m.getPrice()) != 0;
			if (currentMarket.getExitLots() != 0) {
				m.setTriggerFlag(m.getExitLots() - currentMarket.getExitLots());
				m.setFlowNo(m.getOrderType() - currentMarket.getOrderType());
				currentMarket.copyFrom(m);
			} else {
				currentMarket = m;
			}
			// A tick code that differs from currentMarketCode is taken over, and the quote is
			// marked closed.
			if( !currentMarketCode.equals(m.getCode()) ){
				currentMarketCode = m.getCode();
				currentMarket.setClosed(true);
			}
			kLineChartFragment.onTick(currentMarket);
			timeChartFragment.addPoint(currentMarket);

		} else {
			// Before any full quote arrives, the order-book message itself becomes currentMarket.
			if (currentMarket.getExitLots() == 0) {
				currentMarket=m;
			}
			List<Order.Execution> depths = m.getExecutions();

			List<DepthLevel> tqLevels = currentMarket
					.getFills();

			for (Order.Execution dep : depths) {
				// The level list grows with empty levels up to the change's sequence. A sequence
				// of 3 with one existing level adds three.
				for (int i = tqLevels.size(); i <= dep.getSequence(); ++i) {
					tqLevels.add(new DepthLevel());
				}

				DepthLevel level = tqLevels.get(dep
						.getSequence());

				// A fillQty of 1 writes price and volume on the level; any other value writes
				// amount and orders.
				if (dep.getFillQty() == 1) {
					level.setPrice(dep.getFillPrice());
					level.setVolume(dep.getFillType());
				} else {
					level.setAmount(dep.getFillPrice());
					level.setOrders(dep.getFillType());
				}
			}

		}
		// The incoming message type is copied so that refreshQuote picks the full-quote or
		// order-book branch to match it.
		currentMarket.setCloseCount(m.getCloseCount());
		tradeGear.updateWithMarket(currentMarket);
		// Position lines are redrawn only when a full quote changed the price.
		if (refreshed) {
			refreshPositionMarkers(false);
		}
		refreshQuote(currentMarket);
		assistTouchFragment.onQuoteUpdate(currentMarket);
	}

	@Override
	public void onRecentMarket(List<Order> ms) {
		try {
			// Replies for another instrument, such as late ones from before a switch, are ignored
			// and not counted. An empty list fails at get(0); the catch reports it and still
			// counts the reply.
			if (ms.get(0).getSymbol().equals(currentInstrument)) {
				applyRecentMarkets(ms);
				// After the delta pass, the last tick becomes currentMarket and is passed to the
				// tick history of both charts.
				currentMarket = ms.get(ms.size() - 1);
				assistTouchFragment.appendTicks(ms);
				timeChartFragment.setLatest(ms);
				kLineChartFragment.setTickHistory(ms);
				if (tradePanel != null) {
					tradePanel.updateOrder(currentMarket);
				}
				tradeGear.updateWithMarket(currentMarket);
				onDataLoaded();
			}
		} catch (Exception e) {
			showErrorMessage(
					getResources().getString(R.string.k_line_recent_response),
					e);
			onDataLoaded();
		}
	}

	/**
	 * Reuses row views through a ViewHolder and takes each row's name and upper-cased code from
	 * instrumentMap.
	 */
	class FavInstrumentAdapter extends ArrayAdapter<String>
	{
		private int itemLayoutId;

		public FavInstrumentAdapter(Context context,int itemLayoutId, List<String> objects) {
			super(context, itemLayoutId, objects);
			this.itemLayoutId=itemLayoutId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder=null;
			if(convertView==null){
				holder=new ViewHolder();
				convertView= LayoutInflater.from(getApplicationContext()).inflate(itemLayoutId,null);
				holder.nameView=(TextView)convertView.findViewById(R.id.instrument_code_name);
				holder.codeView=(TextView)convertView.findViewById(R.id.instrument_code_id);
				convertView.setTag(holder);
			}
			else
			{
				holder=(ViewHolder)convertView.getTag();
			}

			holder.nameView.setText(instrumentMap.get(getItem(position)).getScName());
			holder.codeView.setText(instrumentMap.get(getItem(position)).getCode().toUpperCase(Locale.US));
			return convertView;
		}

		class ViewHolder {
			public TextView nameView;
			public TextView codeView;
		}
	}

	private class OrientationListener extends OrientationEventListener {
		/**
		 * Starts at 0 (portrait), so the first landscape reading triggers a change.
		 */
		int lastOrientation=0;

		OrientationListener(Context context,int rate) {
			super(context,rate);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			if(orientation==ORIENTATION_UNKNOWN) return;
			// When the system's auto-rotate setting is off, sensor readings are ignored.
			if (android.provider.Settings.System.getInt(getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
				return;
			}
			// Degrees are rounded to the nearest quarter turn, then folded to 0 for upright or
			// upside-down and 1 for sideways. 80 gives 125/90 = 1, 200 gives 245/90 = 2, which
			// folds to 0, and 350 gives 4, which folds to 0.
			orientation = (orientation + 45) / 90 % 2;
			if(lastOrientation!=orientation){
				lastOrientation=orientation;
				// Orientation is requested only when rotation is allowed in the app; the change is
				// still recorded either way.
				if (appManager.getScreenRotateEnable()  ){
					setRequestedOrientation(lastOrientation==0 ?
							ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
							ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}
			}
		}
	}
}
