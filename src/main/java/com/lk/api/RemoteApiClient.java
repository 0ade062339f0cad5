/*
 * Wraps the server's HTTP endpoints for risk-control views, contest statistics, registration and
 * verification codes, login, notices and payment gateways and bank cards. Each method builds a
 * query string or a form map and sends it with HttpClient, either as a GET on socialUrl plus the
 * query or as a form post to socialUrl; contest calls use matchUrl instead. Most replies are a
 * JSON array whose element 1 is a status number, with 10000 treated as success, and whose element
 * 2 carries the payload or the error text. Failures reach the caller in one of two ways: some
 * methods throw IOException, JSONException or ServiceException, while others catch these and
 * return a Response with a success flag and a message. The token comes from session.getSubject(),
 * which login stores, so login must succeed before any call that sends a token gives a useful
 * result.
 */
package com.lk.api;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.util.AppExitHelper;
import com.hc.hctrader.util.AppLog;
import com.hc.hctrader.util.FileLogger;
import com.hc.hctrader.util.IndicatorSettings;
import com.hc.hctrader.util.Rc4Cipher;
import com.lk.model.Account;
import com.lk.model.Commission;
import com.lk.model.Contact;
import com.lk.model.ContestRank;
import com.lk.model.Endpoint;
import com.lk.model.Execution;
import com.lk.model.Holding;
import com.lk.model.Identifier;
import com.lk.model.Instrument;
import com.lk.model.Order;
import com.lk.model.OrderRecord;
import com.lk.model.Portfolio;
import com.lk.model.Quote;
import com.lk.model.Response;
import com.lk.model.Statistics;
import com.lk.model.StrategyOrder;
import com.lk.model.TreeNode;
import com.lk.base.quote.Session;
import com.lk.a.a.market.Profile;
import com.lk.a.a.market.TradeConfig;
import com.lk.a.a.market.TradeRuleSet;
import com.lk.net.HttpClient;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance holds only the four URLs read when it is built. Every request creates its own
 * HttpClient, so no state is shared between calls beyond those URLs.
 */
public class RemoteApiClient {
	/**
	 * Base address for all requestCode endpoints. GET calls append "?requestCode=...", form posts
	 * go to it unchanged, and getGateways derives icon addresses from its prefix.
	 */
	private String socialUrl;
	/**
	 * Base address for the contest endpoints, which take path-style queries such as
	 * "/ranks/search?out_ids=...".
	 */
	private String matchUrl;
	/**
	 * This field and riskAgreementUrl are set in the constructor and only handed out by their
	 * getters; no request in this class uses them.
	 */
	private String registerAgreementUrl;
	private String riskAgreementUrl;

	private RemoteApiClient() {
		// trim() on a null property throws NullPointerException, so all four system properties
		// must be set before an instance is created.
		socialUrl = System.getProperty("social.url").trim();
		matchUrl = System.getProperty("match.url").trim();
		registerAgreementUrl = System.getProperty("register_agreement.url").trim();
		riskAgreementUrl = System.getProperty("risk_agreement.url").trim();
	}

	public static RemoteApiClient getInstance() {
		// Every call builds a new instance and reads the system properties again; nothing is
		// cached.
		return new RemoteApiClient();
	}

	public String getRegisterAgreementUrl() {
		return registerAgreementUrl;
	}

	public String getRiskAgreementUrl() {
		return riskAgreementUrl;
	}

	/**
	 * 返回用于日志输出的参数副本，隐藏令牌、验证码和密保答案
	 */
	private static Map<String, String> maskForLog(Map<String, String> parameters) {
		// The map is copied so that the caller's map, which is then sent to the server, keeps the
		// real values and only the logged copy is masked.
		Map<String, String> copy = new HashMap<>(parameters);
		for (Map.Entry<String, String> entry : copy.entrySet()) {
			String key = entry.getKey();
			// Matches the exact keys "token" and "code" and any key ending in "answer". For
			// example, {token=abc, q2answer=x, type=1} becomes {token=***, q2answer=***, type=1}.
			// Changing values through entrySet during iteration does not alter the map's
			// structure, so no ConcurrentModificationException occurs.
			if (key.equals("token") || key.equals("code") || key.endsWith("answer")) {
				entry.setValue("***");
			}
		}
		return copy;
	}

	/**
	 * 获取当前公网ip，失败时返回默认值
	 *
	 * @return ip
	 */
	public String getPublicIp() {
		// Fallback address returned whenever the lookup below fails.
		String ip = "10.10.10.10";
		try {
			// Uses the social URL stored in AppSettings, passed through Rc4Cipher.decrypt, rather
			// than the socialUrl field. It appends "/system", sets a timeout of 2000, and returns
			// the whole response body as the IP with no parsing.
			ip = HttpClient.createWithTimeout(2000).get(Rc4Cipher.decrypt(AppSettings.getInstance().getSocialUrl()) + "/system");
		} catch (Exception e) {
			// Any exception, including a decrypt failure, is logged and swallowed, so the caller
			// always gets a string.
			AppLog.errorWithThrowable("获取公网ip失败", e);
		}
		return ip;
	}

	/**
	 * 风控-->风控组(requestCode=2001) 获取风控组列表
	 *
	 * @param session 登录信息
	 * @return 风控组列表
	 */
	public List<TreeNode> getRiskControlGroups(Session session) throws IOException, JSONException, ServiceException {
		// The session token is the only parameter. The reply's element 2 is the array of groups.
		String param = "?requestCode=2001&" + "token=" + session.getSubject();
		String response = HttpClient.create().get(socialUrl + param);
		// A reply that is not a JSON array, or whose element 1 is not a number, raises
		// JSONException to the caller before the status check.
		JSONArray jsonArray = new JSONArray(response);
		if (jsonArray.getInt(1) != 10000) {
			throw new ServiceException("获取风控组失败：" + jsonArray.getString(2));
		}
		List<TreeNode> list = new ArrayList<>();
		JSONArray jsonObjects = jsonArray.getJSONArray(2);
		for (int i = 0; i < jsonObjects.length(); i++) {
			JSONObject jsonObject = jsonObjects.getJSONObject(i);
			TreeNode riskGroup = new TreeNode();
			// TreeNode fields are reused as plain holders: depth carries the group id and code
			// carries the "comment" text. Readers of these nodes must use the same mapping.
			riskGroup.setDepth(jsonObject.getInt("id"));
			riskGroup.setName(jsonObject.getString("name"));
			riskGroup.setCode(jsonObject.getString("comment"));
			list.add(riskGroup);
		}
		return list;
	}

	/**
	 * 风控-->风控组(requestCode=2002) 获取风控组投资者列表
	 *
	 * @param session 登录信息
	 * @param groupId 风控组id
	 * @return 投资者列表
	 */
	public List<Instrument> getRiskGroupInvestors(Session session, int groupId) throws IOException, JSONException, ServiceException {
		String param = "?requestCode=2002&" +
				"groupId=" + groupId + "&" +
				"token=" + session.getSubject();
		String response = HttpClient.create().get(socialUrl + param);
		JSONArray jsonArray = new JSONArray(response);
		if (jsonArray.getInt(1) != 10000) {
			throw new ServiceException("获取风控组投资者列表失败：group:" + groupId + ", errorMessage:" + jsonArray.getString(2));
		}
		List<Instrument> list = new ArrayList<>();
		JSONArray jsonObjects = jsonArray.getJSONArray(2);
		for (int i = 0; i < jsonObjects.length(); i++) {
			JSONObject jsonObject = jsonObjects.getJSONObject(i);
			Instrument investor = new Instrument();
			// Instrument is used here as a carrier for investor data, so setter names do not match
			// their content; the inline notes give the real meaning. Every getDouble field is
			// required, and a single missing money field fails the whole list with JSONException.
			investor.setPrecision(jsonObject.getInt("id"));//id
			// optString yields "" for a missing username or cName instead of throwing.
			investor.setDescription(jsonObject.optString("username"));//用户名
			investor.setExpiryDate(jsonObject.optString("cName"));//中文名
			investor.setUpperLimit(jsonObject.getDouble("initCapital"));//初始资金
			investor.setAskPrice(jsonObject.getDouble("expendableCapital"));//可用资金
			investor.setOpenPrice(jsonObject.getDouble("margin"));//保证金
			investor.setHighPrice(jsonObject.getDouble("positionProfit"));//持仓盈亏
			investor.setExchangeCode(jsonObject.getString("currency"));//结算币种
			investor.setClosePrice(jsonObject.getDouble("commission"));//手续费
			investor.setBidPrice(jsonObject.getDouble("equity"));//权益
			investor.setLowPrice(jsonObject.getDouble("closeProfit"));//平仓盈亏
			list.add(investor);
		}
		return list;
	}

	/**
	 * 风控-->风控组(requestCode=2008) 根据风控组id获取投资者汇总信息
	 *
	 * @param session 登录信息
	 * @param groupId 风控组id
	 * @return 汇总信息列表
	 */
	public List<Quote> getRiskGroupSummary(Session session, int groupId) throws IOException, JSONException, ServiceException {
		String param = "?requestCode=2008&" +
				"groupId=" + groupId + "&" +
				"token=" + session.getSubject();
		String response = HttpClient.create().get(socialUrl + param);
		JSONArray jsonArray = new JSONArray(response);
		if (jsonArray.getInt(1) != 10000) {
			throw new ServiceException("获取风控组投资者汇总信息失败：group:" + groupId + ", errorMessage:" + jsonArray.getString(2));
		}
		JSONArray jsonObjects = jsonArray.getJSONArray(2);
		List<Quote> groupSummaries = new ArrayList<>();
		for (int i = 0; i < jsonObjects.length(); i++) {
			JSONObject jsonObject = jsonObjects.getJSONObject(i);
			Quote summary = new Quote();
			// The integer direction is stored in volume and totalVolume in tradeCount; only the
			// floating profit goes into price.
			summary.setCode(jsonObject.getString("instrument"));//合约
			summary.setVolume(jsonObject.getInt("direction"));//方向
			summary.setTradeCount(jsonObject.getInt("totalVolume"));//总头寸
			summary.setPrice(jsonObject.getDouble("totalProfit"));//总浮动盈亏
			groupSummaries.add(summary);
		}
		return groupSummaries;
	}

	/**
	 * 风控-->风控组(requestCode=2006) 根据投资者id获取投资者的基本信息
	 *
	 * @param session    登录信息
	 * @param investorId 投资者id
	 */
	public Instrument getInvestorInfo(Session session, int investorId) throws JSONException, ServiceException, IOException {
		String param = "?requestCode=2006&" +
				"investorId=" + investorId + "&" +
				"token=" + session.getSubject();
		String response = HttpClient.create().get(socialUrl + param);
		JSONArray jsonArray = new JSONArray(response);
		if (jsonArray.getInt(1) != 10000) {
			throw new ServiceException("获取投资者基本信息失败：investorId:" + investorId + ", errorMessage:" + jsonArray.getString(2));
		}
		JSONArray jsonObjects = jsonArray.getJSONArray(2);
		// Only the first element is read. An empty array makes getJSONObject(0) throw
		// JSONException.
		JSONObject jsonObject = jsonObjects.getJSONObject(0);
		Instrument investor = new Instrument();
		// A missing id reads as 0 through optInt, whereas ext and orderInitiator below use getInt
		// and are required.
		investor.setPrecision(jsonObject.optInt("id"));
		investor.setDescription(jsonObject.optString("username"));//用户名
		investor.setCode(jsonObject.optString("idCard"));//身份证号
		investor.setExpiryDate(jsonObject.optString("cName"));//中文名
		investor.setMultiplier(jsonObject.getInt("ext"));//扩展字段
		investor.setLotSize(jsonObject.getInt("orderInitiator"));//委托发起方
		investor.setName(jsonObject.optString("gender"));//性别
		investor.setRemark(jsonObject.optString("address"));//地址
		investor.setShortName(jsonObject.optString("province"));//省份
		investor.setFullName(jsonObject.optString("city"));//城市
		investor.setProductType(jsonObject.optString("qq"));//qq
		investor.setCurrency(jsonObject.optString("mobile"));//手机
		investor.setUnit(jsonObject.optString("phone"));//电话
		investor.setMarket(jsonObject.optString("email"));//email
		investor.setCategory(jsonObject.optString("desc"));//描述
		return investor;
	}

	/**
	 * 风控-->风控组(requestCode=2004) 获取投资者持仓列表
	 *
	 * @param session    登录信息
	 * @param investorId 投资者id
	 * @return 持仓列表
	 */
	public List<StrategyOrder> getInvestorPositions(Session session, int investorId) throws JSONException, IOException, ServiceException {
		String param = "?requestCode=2004&" +
				"investorId=" + investorId + "&" +
				"token=" + session.getSubject();
		String response = HttpClient.create().get(socialUrl + param);
		JSONArray jsonArray = new JSONArray(response);
		if (jsonArray.getInt(1) != 10000) {
			throw new ServiceException("获取投资者持仓列表失败：investorId:" + investorId + ", errorMessage:" + jsonArray.getString(2));
		}
		List<StrategyOrder> positions = new ArrayList<>();
		JSONArray jsonObjects = jsonArray.getJSONArray(2);
		for (int i = 0; i < jsonObjects.length(); i++) {
			JSONObject jsonObject = jsonObjects.getJSONObject(i);
			StrategyOrder position = new StrategyOrder();
			// StrategyOrder fields are reused: the instrument code goes into accountId, commission
			// into marketPrice, requiredMargin into volume and profit into trailingStop.
			position.setAccountId(jsonObject.getString("instrument"));//合约
			position.setDirection(jsonObject.getInt("direction"));//方向
			position.setOpenQty(jsonObject.getInt("volume"));//头寸
			position.setCloseQty(jsonObject.getInt("available"));//可平
			position.setPosType(jsonObject.getInt("posType"));
			position.setVorh(jsonObject.getInt("vorh"));
			position.setEntryPrice(jsonObject.getDouble("cost"));//建仓价
			position.setLastPrice(jsonObject.getDouble("lastPrice"));//最新价
			position.setMarketPrice(jsonObject.getDouble("commission"));//手续费
			position.setMargin(jsonObject.getDouble("margin"));//保证金
			position.setVolume(jsonObject.getDouble("requiredMargin"));//所需保证金
			position.setTrailingStop(jsonObject.getDouble("profit"));//盈亏
			// profitRatio is read as a string and stored unparsed, so any formatting from the
			// server is kept.
			position.setRemark(jsonObject.getString("profitRatio"));//盈亏率
			positions.add(position);
		}
		return positions;
	}

	/**
	 * 风控-->风控组(requestCode=2005) 获取投资者委托列表
	 *
	 * @param session    登录信息
	 * @param investorId 投资者id
	 * @return 委托列表
	 */
	public List<OrderRecord> getInvestorEntrusts(Session session, int investorId) throws JSONException, IOException, ServiceException {
		String param = "?requestCode=2005&" +
				"investorId=" + investorId + "&" +
				"token=" + session.getSubject();
		String response = HttpClient.create().get(socialUrl + param);
		JSONArray jsonArray = new JSONArray(response);
		if (jsonArray.getInt(1) != 10000) {
			throw new ServiceException("获取投资者委托列表失败：investorId:" + investorId + ", errorMessage:" + jsonArray.getString(2));
		}
		List<OrderRecord> entrusts = new ArrayList<>();
		JSONArray jsonObjects = jsonArray.getJSONArray(2);
		for (int i = 0; i < jsonObjects.length(); i++) {
			JSONObject jsonObject = jsonObjects.getJSONObject(i);
			OrderRecord entrust = new OrderRecord();
			// action and status are narrowed to short by cast, so values outside the short range
			// would wrap.
			entrust.setType((short) jsonObject.getInt("action"));//动作
			entrust.setAccountId(jsonObject.getString("instrument"));//合约
			// Unlike the other fields, a missing direction reads as 0 instead of failing the call.
			entrust.setDirection(jsonObject.optInt("direction"));//方向
			entrust.setOffsetFlag(jsonObject.getInt("vorh"));//开平
			entrust.setPrice(jsonObject.getDouble("offerPrice"));//委托价
			entrust.setQuantity(jsonObject.getInt("volume"));//头寸
			entrust.setPosType(jsonObject.getInt("posType"));//投机套保
			entrust.setSequence(jsonObject.getInt("tradedVolume"));//成交手
			entrust.setStopPrice(jsonObject.getDouble("frozenCapital"));//冻结资金
			// Commission alone is divided by 100 here; for example, a raw 250 becomes 2.5. Price
			// and frozen capital are kept unscaled.
			entrust.setLimitPrice(jsonObject.getDouble("commission") / 100);//手续费
			entrust.setStatus((short) jsonObject.getInt("status"));//委托状态
			// The createTime text is stored in orderNo, not in any time field.
			entrust.setOrderNo(jsonObject.getString("createTime"));//日期时间
			entrusts.add(entrust);
		}
		return entrusts;
	}

	/**
	 * 风控-->风控组(requestCode=2003) 获取投资者资金列表
	 *
	 * @param session    登录信息
	 * @param investorId 投资者id
	 * @return 资金列表
	 */
	public List<Portfolio> getInvestorCapital(Session session, int investorId) throws JSONException, IOException, ServiceException {
		String param = "?requestCode=2003&" +
				"investorId=" + investorId + "&" +
				"token=" + session.getSubject();
		String response = HttpClient.create().get(socialUrl + param);
		JSONArray jsonArray = new JSONArray(response);
		if (jsonArray.getInt(1) != 10000) {
			throw new ServiceException("获取投资者资金列表失败：investorId:" + investorId + ", errorMessage:" + jsonArray.getString(2));
		}
		List<Portfolio> capitalAccounts = new ArrayList<>();
		// For this request the account list is element 3; element 2 is a string used below.
		JSONArray jsonObjects = jsonArray.getJSONArray(3);
		for (int i = 0; i < jsonObjects.length(); i++) {
			JSONObject jsonObject = jsonObjects.getJSONObject(i);
			Portfolio capitalAccount = new Portfolio();
			capitalAccount.setSymbol(jsonObject.getString("currency"));//币种
			capitalAccount.setMargin(jsonObject.getDouble("initCapital"));//初始资金
			capitalAccount.setCost(jsonObject.getDouble("expendableCapital"));//可用资金
			capitalAccount.setValue(jsonObject.getDouble("frozenCapital"));//冻结资金
			capitalAccount.setProfit(jsonObject.getDouble("closeProfit"));//平仓盈亏
			capitalAccount.setRatio(jsonObject.getDouble("margin"));//保证金
			capitalAccount.setFee(jsonObject.getDouble("commission"));//手续费
			capitalAccount.setTax(jsonObject.getDouble("positionProfit"));// 持仓盈亏
			capitalAccount.setTakeProfit(jsonObject.getDouble("mtnsMargin"));//维持保证金
			capitalAccount.setStopLoss(jsonObject.getDouble("settledProfit"));//已结算盈亏
			// Only the row whose currency is exactly "BASE" receives the element-2 text as its
			// strategyName, and other rows leave it unset. getSymbol() cannot be null here because
			// currency is read with getString.
			if (capitalAccount.getSymbol().equals("BASE")) {
				capitalAccount.setStrategyName(jsonArray.getString(2));
			}
			capitalAccounts.add(capitalAccount);
		}
		return capitalAccounts;
	}

	/**
	 * 风控-->风控组(requestCode=2007) 获取投资者成交流水
	 *
	 * @param session    登录信息
	 * @param investorId 投资者id
	 * @return 成交记录
	 */
	public List<Statistics> getInvestorTrades(Session session, int investorId) throws JSONException, IOException, ServiceException {
		String param = "?requestCode=2007&" +
				"investorId=" + investorId + "&" +
				"token=" + session.getSubject();
		String response = HttpClient.create().get(socialUrl + param);
		JSONArray jsonArray = new JSONArray(response);
		if (jsonArray.getInt(1) != 10000) {
			throw new ServiceException("获取投资者成交记录失败：investorId:" + investorId + ", errorMessage:" + jsonArray.getString(2));
		}
		List<Statistics> trades = new ArrayList<>();
		JSONArray jsonObjects = jsonArray.getJSONArray(2);
		for (int i = 0; i < jsonObjects.length(); i++) {
			JSONObject jsonObject = jsonObjects.getJSONObject(i);
			Statistics trade = new Statistics();
			trade.setCode(jsonObject.getString("currency"));//币种
			trade.setInstrumentId(jsonObject.getString("instrumentId"));//合约
			// A missing tradePrice defaults to 0, while every other field is required.
			trade.setPrice(jsonObject.optDouble("tradePrice", 0));//成交价
			trade.setDirection(jsonObject.getInt("direction"));//方向
			trade.setTotal(jsonObject.getInt("action"));//动作
			trade.setCommission(jsonObject.getDouble("commission"));//手续费
			trade.setVolume(jsonObject.getInt("tradeVolume"));//成交量
			// closeProfit is divided by 100 (for example, -1234 becomes -12.34), but commission is
			// stored as received.
			trade.setCloseProfit(jsonObject.getDouble("closeProfit") / 100);//平仓盈亏
			// tradeTime is kept as the raw long from the server, with no conversion.
			trade.setTradeTime(jsonObject.getLong("tradeTime"));//成交时间
			trade.setMinCount(jsonObject.getInt("posType"));//套保投机
			trade.setOffsetFlag(jsonObject.getInt("vorh"));//开平
			trades.add(trade);
		}
		return trades;
	}

	/**
	 * 赛事 获取排名(/ranks/search)
	 *
	 * @param session 用户登录信息
	 * @param outIds  竞赛id
	 * @return 排名列表
	 */
	public List<Holding> getRanks(Session session, int outIds) throws JSONException, IOException {
		// Contest queries go to matchUrl and carry the contest id as out_ids plus the token.
		String queryString = "/ranks/search?out_ids=" + outIds + "&token=" + session.getSubject();
		String response = HttpClient.create().get(matchUrl + queryString);
		// Contest replies are a JSON object, not the status array, and no status is checked. A
		// missing "data" key raises JSONException to the caller.
		JSONArray jsonArray = new JSONObject(response).getJSONArray("data");
		List<Holding> list = new ArrayList<>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			Holding rank = new Holding();
			// Holding fields are reused: the rank entry's id goes into quantity and the trading
			// day string into date.
			rank.setQuantity(jsonObject.getInt("id"));
			rank.setDate(jsonObject.getString("trading_day"));
			rank.setDailyProfitLoss(jsonObject.getDouble("daily_net_profit"));
			rank.setTotalProfitLoss(jsonObject.getDouble("cumulative_net_profit"));
			rank.setCommission(jsonObject.getDouble("commission"));
			list.add(rank);
		}
		return list;
	}

	/**
	 * 赛事 获取投资结构(/contest_invest_structures/analyze)
	 *
	 * @param session 用户登录信息
	 * @param outIds  竞赛id
	 * @return 投资结构列表
	 */
	public List<Commission> getContestInvestStructures(Session session, int outIds) throws IOException, JSONException {
		String queryString = "/contest_invest_structures/analyze?out_ids=" + outIds + "&token=" + session.getSubject();
		String response = HttpClient.create().get(matchUrl + queryString);
		JSONArray jsonArray = new JSONObject(response).getJSONArray("data");
		List<Commission> list = new ArrayList<>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			Commission invest = new Commission();
			invest.setMaxLots(jsonObject.getInt("phase_id"));
			invest.setProfitLoss(jsonObject.getDouble("win_amount"));
			// A missing proportion defaults to 1, while phase_id, win_amount and variety are
			// required.
			invest.setInvestment(jsonObject.optDouble("proportion", 1));//占比
			invest.setInstrumentId(jsonObject.getString("variety"));//品种
			list.add(invest);
		}
		return list;
	}

	/**
	 * 赛事 获取比赛排名统计(/contest_ranks/search)
	 *
	 * @param session 用户登录信息
	 * @param outIds  比赛id
	 * @return 排名统计，无数据时各项为默认值
	 */
	public ContestRank getContestRank(Session session, int outIds) throws IOException, JSONException {
		String queryString = "/contest_ranks/search?out_ids=" + outIds + "&token=" + session.getSubject();
		String response = HttpClient.create().get(matchUrl + queryString);
		JSONArray jsonArray = new JSONObject(response).getJSONArray("data");
		ContestRank rank = new ContestRank();
		// An empty data array returns a ContestRank holding only its default values; when data has
		// rows, only the first is read.
		if (jsonArray.length() != 0) {
			JSONObject jsonObject = jsonArray.getJSONObject(0);
			rank.setLongProfit(jsonObject.getDouble("win_by_bull"));
			rank.setShortProfit(jsonObject.getDouble("win_by_bear"));
			rank.setLongLoss(jsonObject.getDouble("lose_by_bull"));
			rank.setShortLoss(jsonObject.getDouble("lose_by_bear"));
		}
		return rank;
	}

	/**
	 * 发送手机验证码(requestCode=3001)
	 *
	 * @param cell 手机号
	 * @param simu 模拟真实模式
	 * @return 操作结果
	 */
	public Response<Object> sendVerificationCode(long cell, short simu) {
		Response<Object> resp = new Response<>();
		try {
			Map<String, String> parameters = new HashMap<>();
			// No token is sent; this runs before login. simu is sent as the decimal text of the
			// short.
			parameters.put("requestCode", "3001");
			parameters.put("cell", cell + "");
			parameters.put("platform", "android");
			parameters.put("simu", simu + "");
			parameters.put("vendor", "JGJ");//服务商的唯一标识

			String response = HttpClient.create().postForm(socialUrl, parameters);
			JSONArray jsonArray = new JSONArray(response);
			// The message is taken from element 2 whether or not the status is success.
			resp.setSuccess(jsonArray.getInt(1) == 10000);
			resp.setMessage(jsonArray.getString(2));
		} catch (IOException e) {
			resp.setSuccess(false);
			resp.setMessage("获取验证码失败，请检查网络连接。");
		} catch (JSONException e) {
			resp.setSuccess(false);
			resp.setMessage("获取验证码出错：服务器消息解析失败，请升级客户端或与客服联系。");
		}
		return resp;
	}

	/**
	 * 查询短信验证码(requestCode=3007)
	 *
	 * @param cell     手机
	 * @param username 用户名，可为空
	 * @return 编号列表
	 */
	public Response<List<Integer>> fetchVerificationIds(long cell, String username) {
		Response<List<Integer>> resp = new Response<>();
		try {
			Map<String, String> parameters = new HashMap<>();
			parameters.put("requestCode", "3007");//请求码
			parameters.put("cell", cell + "");//手机号
			parameters.put("vendor", "JGJ");//服务商的唯一标识
			// TextUtils.isEmpty treats null and "" alike, so the username key is left out in both
			// cases; otherwise the value is trimmed.
			if (!TextUtils.isEmpty(username)) {
				parameters.put("username", username.trim());//用户名
			}
			String response = HttpClient.create().postForm(socialUrl, parameters);
			JSONArray jsonArray = new JSONArray(response);
			resp.setSuccess(jsonArray.getInt(1) == 10000);
			if (resp.isSuccess()) {
				List<Integer> data = new ArrayList<>();
				// The list is attached before it is filled, so if getInt fails partway, the
				// JSONException handler marks failure but the Response still holds the ids read so
				// far.
				resp.setData(data);
				JSONArray jsonObjects = jsonArray.getJSONArray(2);
				for (int i = 0; i < jsonObjects.length(); i++) {
					data.add(jsonObjects.getInt(i));
				}
			} else {
				resp.setMessage(jsonArray.getString(2));
			}
		} catch (IOException e) {
			resp.setSuccess(false);
			resp.setMessage("获取短信验证码失败，请检查网络连接。");
		} catch (JSONException e) {
			resp.setSuccess(false);
			resp.setMessage("获取短信验证码出错：服务器消息解析失败，请升级客户端或与客服联系。");
		}
		return resp;
	}

	/**
	 * 用户注册（requestCode=3002）
	 *
	 * @param cell          手机号
	 * @param nickname      注册昵称
	 * @param code          短信验证码
	 * @param branch        附加参数，可为空
	 * @param isMale        是否是男性
	 * @param investorGroup 投资者组
	 * @return 操作结果
	 */
	public Response<Endpoint> register(long cell, String nickname, String code, String branch, boolean isMale, int investorGroup) {
		Response<Endpoint> resp = new Response<>();
		try {
			// Sends the device's local address from AppExitHelper, not the value from getPublicIp.
			String ip = AppExitHelper.getLocalIp();
			Map<String, String> parameters = new HashMap<>();
			parameters.put("requestCode", String.valueOf(3002));
			parameters.put("cell", cell + "");//手机号码
			parameters.put("nickname", nickname);//注册昵称
			// The code is trimmed, so a null code throws NullPointerException, which none of the
			// handlers below catch.
			parameters.put("code", code.trim());//短信验证码
			parameters.put("ip", ip);//ip地址
			// The boolean is sent as "M" for true and "F" for false; investorGroup is sent as the
			// "profile" field.
			parameters.put("gender", isMale ? "M" : "F");//性别
			parameters.put("profile", String.valueOf(investorGroup));//投资者组
			parameters.put("vendor", "JGJ");//服务商的唯一标识
			if (!TextUtils.isEmpty(branch)) {
				parameters.put("params", branch);
			}
			String response = HttpClient.create().postForm(socialUrl, parameters);
			JSONArray jsonArray = new JSONArray(response);
			resp.setSuccess(jsonArray.getInt(1) == 10000);
			if (resp.isSuccess()) {
				// An Endpoint is built only when the reply has more than three elements: element 3
				// is the host and element 4 the protocol. optString gives "" for a missing element
				// 4.
				if (jsonArray.length() > 3) {
					Endpoint point = new Endpoint();
					point.setHost(jsonArray.optString(3));
					point.setProtocol(jsonArray.optString(4));
					resp.setData(point);
				}
			}
			// The message is set from element 2 on success as well as on failure.
			resp.setMessage(jsonArray.getString(2));
		} catch (IOException e) {
			resp.setSuccess(false);
			resp.setMessage("注册失败，请检查网络连接。");
		} catch (JSONException e) {
			resp.setSuccess(false);
			resp.setMessage("注册出错：服务器消息解析失败，请升级客户端或与客服联系。");
		}
		return resp;
	}

	/**
	 * 获得主力合约 requestCode=3004
	 *
	 * @param session 登录信息
	 * @return 主力合约
	 */
	@SuppressLint("DefaultLocale")
	public List<String> getPrimaryContracts(Session session) throws IOException, JSONException, ServiceException {
		String queryString = "?requestCode=3004&token=" + session.getSubject();
		String response = HttpClient.create().get(socialUrl + queryString);
		JSONArray jsonArray = new JSONArray(response);
		// A server refusal becomes ServiceException carrying the server text; network and parse
		// failures propagate unchanged.
		if (jsonArray.getInt(1) != 10000) {
			throw new ServiceException("获取主力合约失败：" + jsonArray.getString(2));
		}
		List<String> list = new ArrayList<>();
		JSONArray jsonObjects = jsonArray.getJSONArray(2);
		for (int i = 0; i < jsonObjects.length(); i++) {
			// Each element is taken as a string, and a missing element makes getString throw.
			list.add(jsonObjects.getString(i));
		}
		return list;
	}

	/**
	 * 获得通知编号列表 requestCode=3009
	 *
	 * @param session 登录信息
	 * @param start   起始时间
	 * @return 通知编号
	 */
	public Response<int[]> getNoticeIds(Session session, long start) {
		Response<int[]> resp = new Response<>();
		try {
			// start is sent as the decimal value of the long, with no conversion.
			String queryString = "?requestCode=3009&start=" + start + "&token=" + session.getSubject();
			String response = HttpClient.create().get(socialUrl + queryString);
			// The whole raw reply is written to the info log before parsing.
			AppLog.info("INFORMATION_TIME" + response);
			JSONArray jsonArray = new JSONArray(response);
			boolean ok = jsonArray.getInt(1) == 10000;
			resp.setSuccess(ok);
			if (ok) {
				JSONArray jsonObjects = jsonArray.getJSONArray(2);
				int[] ids = new int[jsonObjects.length()];
				for (int i = 0; i < ids.length; i++) {
					ids[i] = jsonObjects.getInt(i);
				}
				resp.setData(ids);
			} else {
				resp.setMessage(jsonArray.getString(2));
			}
		} catch (IOException e) {
			resp.setSuccess(false);
			resp.setMessage("获取通知失败，请检查网络连接……");
		} catch (JSONException e) {
			resp.setSuccess(false);
			resp.setMessage("获取通知出错：服务器消息解析失败，请升级客户端或与客服联系。");
		} catch (Exception e) {
			resp.setSuccess(false);
			resp.setMessage("获取通知出错：" + e.getMessage());
		}
		return resp;
	}

	/**
	 * 获取通知内容 requestCode=3010
	 *
	 * @param session 登录信息
	 * @param ids     通知编号
	 * @return 消息列表
	 */
	public Response<List<Execution>> getNotificationsByIds(Session session, Collection<Integer> ids) {
		Response<List<Execution>> resp = new Response<>();
		try {
			StringBuilder builder = new StringBuilder();
			// Ids are joined with commas. For example, [3, 5, 9] gives "3,5,9," and the last
			// character is then removed.
			for (int id : ids) {
				builder.append(id).append(",");
			}
			// With an empty collection the builder is empty, so deleteCharAt(-1) throws
			// StringIndexOutOfBoundsException. The generic handler turns this into a failed
			// Response and no request is sent.
			builder.deleteCharAt(builder.length() - 1);
			String args = builder.toString();
			String queryString = "?requestCode=3010&id_list=" + args + "&token=" + session.getSubject();
			String response = HttpClient.create().get(socialUrl + queryString);
			AppLog.info("INFORMATION_ID" + response);
			JSONArray jsonArray = new JSONArray(response);
			boolean ok = jsonArray.getInt(1) == 10000;
			resp.setSuccess(ok);
			if (ok) {
				List<Execution> list = new ArrayList<>();
				JSONArray jsonObjects = jsonArray.getJSONArray(2);
				for (int i = 0; i < jsonObjects.length(); i++) {
					JSONObject jsonObject = jsonObjects.getJSONObject(i);
					String title = jsonObject.getString("title");
					String message = jsonObject.getString("message");
					String creator = jsonObject.getString("creator");
					// datetime is epoch milliseconds wrapped in java.sql.Date, which is the Date
					// type imported here.
					Date date = new Date(jsonObject.getLong("datetime"));
					int id = jsonObject.getInt("id");
					Execution execution = new Execution(id, title, message, date, creator);
					list.add(execution);
				}
				resp.setData(list);
			} else {
				resp.setMessage(jsonArray.getString(2));
			}
		} catch (IOException e) {
			resp.setSuccess(false);
			resp.setMessage("获取通知失败，请检查网络连接……");
		} catch (JSONException e) {
			resp.setSuccess(false);
			e.printStackTrace();
			resp.setMessage("获取通知出错：服务器消息解析失败，请升级客户端或与客服联系。");
		} catch (Exception e) {
			resp.setSuccess(false);
			resp.setMessage("获取通知出错：" + e.getMessage());
		}
		return resp;
	}

	/**
	 * 获取所有的密保问题列表(requestCode=3005)
	 *
	 * @return 问题列表
	 */
	public Response<List<Identifier>> getSecurityQuestions() {
		Response<List<Identifier>> resp = new Response<>();
		try {
			// Needs no token, only the vendor parameter, so it can be called before login.
			String queryString = "?requestCode=3005&vendor=JGJ";
			String response = HttpClient.create().get(socialUrl + queryString);
			JSONArray jsonArray = new JSONArray(response);
			boolean ok = jsonArray.getInt(1) == 10000;
			resp.setSuccess(ok);
			if (ok) {
				List<Identifier> identifiers = new ArrayList<>();
				JSONArray jsonObjects = jsonArray.getJSONArray(2);
				for (int i = 0; i < jsonObjects.length(); i++) {
					JSONObject jsonObject = jsonObjects.getJSONObject(i);
					int sequence = jsonObject.getInt("id");
					String code = jsonObject.getString("question");
					// Identifier pairs the question id (sequence) with its text (code). The same
					// type carries id and answer pairs in setSecurityQuestions and resetPassword.
					Identifier identifier = new Identifier(sequence, code);
					identifiers.add(identifier);
				}
				resp.setData(identifiers);
			} else {
				resp.setMessage(jsonArray.getString(2));
			}
		} catch (IOException e) {
			resp.setSuccess(false);
			resp.setMessage("获取密保问题失败，请检查网络连接……");
		} catch (JSONException e) {
			resp.setSuccess(false);
			resp.setMessage("获取密保问题出错：服务器消息解析失败，请升级客户端或与客服联系。");
		}
		return resp;
	}

	/**
	 * 设置密保问题(requestCode=3006)
	 *
	 * @return 成功时为手机号
	 */
	public Response<String> setSecurityQuestions(String username, List<Identifier> answers) {
		Response<String> resp = new Response<>();
		try {
			Map<String, String> parameters = new HashMap<>();
			parameters.put("requestCode", "3006");
			parameters.put("username", username);//用户名
			parameters.put("vendor", "JGJ");
			// Keys are numbered from 1 by list position. For example, two answers give q1id,
			// q1answer, q2id and q2answer, so list order decides which slot each answer fills.
			for (int i = 0; i < answers.size(); i++) {
				Identifier identifier = answers.get(i);
				parameters.put("q" + (i + 1) + "id", identifier.getSequence() + "");
				parameters.put("q" + (i + 1) + "answer", identifier.getCode());
			}
			String response = HttpClient.create().postForm(socialUrl, parameters);
			JSONArray jsonArray = new JSONArray(response);
			boolean ok = jsonArray.getInt(1) == 10000;
			resp.setSuccess(ok);
			if (resp.isSuccess()) {
				// On success element 2 is an object, and its "cell" becomes the data, or "" if
				// absent.
				JSONObject jsonObject = jsonArray.getJSONObject(2);
				resp.setData(jsonObject.optString("cell"));
			} else {
				resp.setMessage(jsonArray.getString(2));
			}
		} catch (IOException e) {
			resp.setSuccess(false);
			resp.setMessage("设置密保问题失败，请检查网络连接……");
		} catch (JSONException e) {
			resp.setSuccess(false);
			resp.setMessage("设置密保问题出错：服务器消息解析失败，请升级客户端或与客服联系。");
		}
		return resp;
	}

	/**
	 * 校验手机验证码(requestCode=3011)
	 *
	 * @param verification 验证码
	 * @param cell         手机号码
	 * @param simu         为真时传0，否则传1
	 * @return 服务器返回的内容
	 */
	public Response<String> checkCode(int verification, long cell, boolean simu) {
		Response<String> resp = new Response<>();
		try {
			Map<String, String> parameters = new HashMap<>();
			parameters.put("requestCode", "3011");
			parameters.put("code", verification + "");//验证码
			parameters.put("cell", cell + "");//手机号码
			// The flag is inverted on the wire: true sends "0" and false sends "1".
			parameters.put("simu", simu ? 0 + "" : 1 + "");
			parameters.put("vendor", "JGJ");
			String response = HttpClient.create().postForm(socialUrl, parameters);
			JSONArray jsonArray = new JSONArray(response);
			boolean ok = jsonArray.getInt(1) == 10000;
			resp.setSuccess(ok);
			if (resp.isSuccess()) {
				// On success the element-2 text becomes the data and the message stays unset; on
				// failure it is the reverse.
				resp.setData(jsonArray.getString(2));
			} else {
				resp.setMessage(jsonArray.getString(2));
			}
		} catch (IOException e) {
			resp.setSuccess(false);
			resp.setMessage("设置密保问题失败，请检查网络连接……");
		} catch (JSONException e) {
			resp.setSuccess(false);
			resp.setMessage("设置密保问题出错：服务器消息解析失败，请升级客户端或与客服联系。");
		}
		return resp;
	}

	/**
	 * 重置密码(requestCode=3008)
	 *
	 * @param cell               手机号
	 * @param code               验证码
	 * @param questions          密保问题及答案，可为空
	 * @param identifierPassword 为真时simu传0，否则传1
	 * @return 结果
	 */
	public Response<String> resetPassword(long cell, String code, List<Identifier> questions, boolean identifierPassword) {
		Response<String> resp = new Response<>();
		try {
			Map<String, String> parameters = new HashMap<>();
			parameters.put("requestCode", "3008");
			parameters.put("cell", cell + "");//手机号
			parameters.put("code", code);//验证码
			parameters.put("simu", identifierPassword ? 0 + "" : 1 + "");
			parameters.put("vendor", "JGJ");
			// A null or empty list sends secured=0 with no question fields. Otherwise secured=1
			// and one numbered id and answer pair is sent for each entry.
			if (questions != null && questions.size() > 0) {
				parameters.put("secured", "1");//带密保问题
				for (int i = 0; i < questions.size(); i++) {
					Identifier question = questions.get(i);
					parameters.put("q" + (i + 1) + "id", question.getSequence() + "");//密保问题id
					// Appending "" turns a null answer into the text "null" instead of a null form
					// value.
					parameters.put("q" + (i + 1) + "answer", question.getCode() + "");//密保问题答案
				}
			} else {
				parameters.put("secured", "0");//无密保问题
			}
			String response = HttpClient.create().postForm(socialUrl, parameters);
			JSONArray jsonArray = new JSONArray(response);
			boolean ok = jsonArray.getInt(1) == 10000;
			resp.setSuccess(ok);
			if (resp.isSuccess()) {
				resp.setData(jsonArray.getString(2));
			} else {
				resp.setMessage(jsonArray.getString(2));
			}
		} catch (IOException e) {
			// Both handlers log the exception under the class name before filling the failure
			// Response.
			Log.e(getClass().toString(), "", e);
			resp.setSuccess(false);
			resp.setMessage("重置密码失败，请检查网络连接……");
		} catch (JSONException e) {
			Log.e(getClass().toString(), "", e);
			resp.setSuccess(false);
			resp.setMessage("重置密码出错：服务器消息解析失败，请升级客户端或与客服联系。");
		}
		return resp;
	}

	/**
	 * 获取行为控制信息(requestCode=1008)，失败时使用本地保存的控制信息
	 *
	 * @param session 登录信息
	 * @return 结果
	 */
	public Response<Map<String, Object>> getBehaviorControl(Session session) throws IOException, JSONException, ServiceException {
		Response<Map<String, Object>> resp = new Response<>();
		// An empty rule set is installed before the request, so the session never keeps an earlier
		// policy. A network failure replaces it with the last stored rules.
		session.setPolicy(new TradeRuleSet());
		// The token goes in the form body.
		Map<String, String> parameters = new HashMap<>();
		parameters.put("requestCode", "1008");//请求编号
		parameters.put("token", session.getSubject());//token
		try {
			String response = HttpClient.create().postForm(socialUrl, parameters);
			JSONArray jsonArray = new JSONArray(response);
			resp.setSuccess(jsonArray.getInt(1) == 10000);

			final TradeRuleSet policies;
			if (resp.isSuccess()) {
				// The raw reply is saved before it is parsed, so a later failed request can fall
				// back to these rules.
				AppSettings.getInstance().saveControlDates(jsonArray);
				// The rules are parsed from the string form of the whole reply array.
				policies = TradeRuleSet.parse(jsonArray.toString());
			} else {
				// When the server refuses, the last stored rules are installed and the server text
				// becomes the message.
				policies = AppSettings.getInstance().getControlDate();
				resp.setMessage(jsonArray.getString(2));
			}
			session.setPolicy(policies);
		} catch (IOException e) {
			AppLog.errorWithThrowable("", e);
			// Only the network-failure path restores the stored rules. JSON and other failures
			// keep the empty rule set installed at the start, because the setPolicy call in the
			// try block is never reached.
			session.setPolicy(AppSettings.getInstance().getControlDate());
			resp.setSuccess(false);
			resp.setMessage("获取行为控制信息失败，请检查网络连接……");
		} catch (JSONException e) {
			AppLog.errorWithThrowable("", e);
			resp.setSuccess(false);
			resp.setMessage("获取行为控制信息出错：服务器消息解析失败，请升级客户端或与客服联系。");
		} catch (Exception e) {
			AppLog.errorWithThrowable("", e);
			resp.setSuccess(false);
			resp.setMessage("获取行为控制信息出错：" + e.getMessage());
		}
		return resp;
	}

	/**
	 * 用户登录(requestCode=1002)，获取权限列表并填充会话信息
	 *
	 * @param session 登录的用户
	 * @return 请求结果
	 */
	public Response<Map<String, Boolean>> login(Session session) {

		// Session state is reset before the request, so a failed login leaves cleared flags and a
		// fresh, empty TradeConfig and Profile rather than values from an earlier login.
		session.clearTopicFlags();
		// These two objects are the ones given to the session, and they are filled further down
		// only when the login succeeds.
		TradeConfig markets = new TradeConfig();
		session.setSettings(markets);
		Profile account = new Profile();
		session.setProfile(account);

		// 1 获取用户登录信息
		String user = session.getUserId(); //账号
		// The password sent is whatever getAccountCode returns.
		String secure = session.getAccountCode();//密码
		Map<String, String> parameters = new HashMap<>();
		parameters.put("requestCode", "1002");//请求编号
		parameters.put("username", user);//登录用户名
		parameters.put("password", secure);//密码
		parameters.put("vendor", "JGJ");
		parameters.put("vendor_key", "YOUR_VENDOR_KEY");

		final Response<Map<String, Boolean>> resp = new Response<>();
		// 2 请求用户权限列表
		try {
			String response = HttpClient.create().postForm(socialUrl, parameters);

			JSONArray jsonArray = new JSONArray(response);
			// The reply is parsed a second time so that masking the token (element 2) for the file
			// log does not change the array read below; the mask is applied only on a success
			// status.
			JSONArray logged = new JSONArray(response);
			if (logged.optInt(1) == 10000) {
				logged.put(2, "***");
			}
			FileLogger.getInstance().writeLog("获取用户登录权限：" + logged);
			resp.setSuccess(jsonArray.getInt(1) == 10000);
			if (resp.isSuccess()) {
				// On success, element 3 holds the permission map, element 4 the user attributes
				// and element 5 the rebate strategy; a missing one throws JSONException.
				JSONObject middle = jsonArray.getJSONObject(3);
				JSONObject friend = jsonArray.getJSONObject(4);
				JSONObject strategy = jsonArray.getJSONObject(5);

				// face_verification is read with getString, so it is required. The other flags use
				// optString, so a missing key reads as "" and gives false.
				markets.setLocked("Y".equals(friend.getString("face_verification")));
				// A missing interval or profile reads as 0 through optInt.
				markets.setDepth(friend.optInt("face_verification_interval"));
				markets.setComment(friend.optString("face_id"));
				markets.setVisible(friend.optString("password_changed").equals("Y"));
				markets.setActive(friend.optString("secured").equals("Y"));
				markets.setTitle(friend.optString("gender"));
				markets.setMode(friend.optInt("profile"));
				String questionId = friend.optString("question_id");

				// optDouble yields NaN for a missing value, and that NaN is stored as-is.
				account.setMinRefundCommission(strategy.optDouble("minRefundCommission"));
				account.setRefundRate(strategy.optDouble("refundRate"));

				// question_id lists the ids of the user's security questions, e.g. "1,4,7".
				if (!TextUtils.isEmpty(questionId)) {
					markets.setLevels(IndicatorSettings.parseSettings(questionId));
				}

				// Each permission maps to true only when its value is exactly "Y". For example,
				// {"a":"Y","b":"N"} gives a=true, b=false.
				Iterator<String> middles = middle.keys();
				Map<String, Boolean> topics = new HashMap<>();
				resp.setData(topics);
				while (middles.hasNext()) {
					String id = middles.next();
					topics.put(id, "Y".equals(middle.getString(id)));
				}
				// The token from element 2 becomes the session subject, which every token-based
				// call here reads.
				session.setSubject(jsonArray.getString(2));
				// The new permissions are added to the flags that were cleared at the start.
				session.getTopicFlags().putAll(topics);
				resp.setData(topics);
			} else {
				resp.setMessage(jsonArray.getString(2));
			}
		} catch (IOException e) {
			AppLog.errorWithThrowable("", e);
			resp.setSuccess(false);
			resp.setMessage("获取权限列表失败，请检查网络连接……");
		} catch (JSONException e) {
			AppLog.errorWithThrowable("", e);
			resp.setSuccess(false);
			resp.setMessage("获取权限列表出错：服务器消息解析失败，请升级客户端或与客服联系。");
		} catch (Exception e) {
			AppLog.errorWithThrowable("", e);
			resp.setSuccess(false);
			resp.setMessage("获取权限列表出错：" + e.getMessage());
		}
		return resp;
	}

	/**
	 * 投资者修改密码后告知服务器(requestCode=1005)
	 *
	 * @param session 当前用户
	 * @return 结果
	 */
	public Response<String> notifyPasswordChanged(Session session) {
		Response<String> resp = new Response<>();
		Map<String, String> parameters = new HashMap<>();
		parameters.put("requestCode", "1005");//请求编号
		// The investor id is sent as its decimal text.
		parameters.put("investor_id", session.getInvestorId() + "");
		parameters.put("token", session.getSubject());//token
		// Only the masked copy is logged, so the token appears as "***".
		AppLog.error(maskForLog(parameters));
		String response;
		try {
			response = HttpClient.create().postForm(socialUrl, parameters);
			JSONArray jsonArray = new JSONArray(response);
			resp.setSuccess(jsonArray.getInt(1) == 10000);
			if (resp.isSuccess()) {
				resp.setData(jsonArray.getString(2));
			} else {
				resp.setMessage(jsonArray.getString(2));
			}
		} catch (IOException e) {
			resp.setSuccess(false);
			resp.setMessage("通知用户已经修改密码失败，请检查网络连接……");
		} catch (JSONException e) {
			resp.setSuccess(false);
			resp.setMessage("通知用户已经修改密码出错：服务器消息解析失败，请升级客户端或与客服联系。");
		}
		return resp;
	}

	/**
	 * 验证密保问题(requestCode=3013)
	 *
	 * @param session 当前用户
	 * @param type    类型
	 * @param q1id    问题1id
	 * @param q1      问题1答案
	 * @param q2id    问题2id
	 * @param q2      问题2答案
	 * @param q3id    问题3id
	 * @param q3      问题3答案
	 * @return 结果
	 */
	public Response<Object> verifySecurityQuestions(Session session, int type, int q1id, String q1, int q2id, String q2, int q3id, String q3) {
		Response<Object> resp = new Response<>();
		Map<String, String> parameters = new HashMap<>();
		parameters.put("requestCode", "3013");//请求编号
		parameters.put("token", session.getSubject());//token
		// type is passed through unchanged as text; the three id and answer pairs fill fixed slots
		// 1 to 3.
		parameters.put("type", String.valueOf(type));
		parameters.put("q1id", String.valueOf(q1id));//密保问题编号
		parameters.put("q1answer", q1);//密保问题答案
		parameters.put("q2id", String.valueOf(q2id));//密保问题编号
		parameters.put("q2answer", q2);//密保问题答案
		parameters.put("q3id", String.valueOf(q3id));//密保问题编号
		parameters.put("q3answer", q3);//密保问题答案
		// The three answers are masked in the log because their keys end in "answer".
		AppLog.error(maskForLog(parameters));
		String response;
		try {
			response = HttpClient.create().postForm(socialUrl, parameters);
			JSONArray jsonArray = new JSONArray(response);
			resp.setSuccess(jsonArray.getInt(1) == 10000);
			if (resp.isSuccess()) {
				resp.setData(jsonArray.getString(2));
			} else {
				resp.setMessage(jsonArray.getString(2));
			}
		} catch (IOException e) {
			resp.setSuccess(false);
			resp.setMessage("密保问题验证失败，请检查网络连接……");
		} catch (JSONException e) {
			resp.setSuccess(false);
			resp.setMessage("密保问题验证出错：服务器消息解析失败，请升级客户端或与客服联系。");
		}
		return resp;
	}

	/**
	 * 发送验证码(requestCode=3013)
	 *
	 * @param session 当前用户
	 * @param type    类型
	 * @return 结果
	 */
	public Response<Object> sendSecurityCode(Session session, int type) {
		Response<Object> resp = new Response<>();
		Map<String, String> parameters = new HashMap<>();
		// Uses the same request code as verifySecurityQuestions but sends only the token and type.
		parameters.put("requestCode", "3013");//请求编号
		parameters.put("token", session.getSubject());//token
		parameters.put("type", String.valueOf(type));
		AppLog.error(maskForLog(parameters));
		String response;
		try {
			response = HttpClient.create().postForm(socialUrl, parameters);
			JSONArray jsonArray = new JSONArray(response);
			resp.setSuccess(jsonArray.getInt(1) == 10000);
			if (resp.isSuccess()) {
				resp.setData(jsonArray.getString(2));
			} else {
				resp.setMessage(jsonArray.getString(2));
			}
		} catch (IOException e) {
			resp.setSuccess(false);
			resp.setMessage("验证码发送失败，请检查网络连接……");
		} catch (JSONException e) {
			resp.setSuccess(false);
			resp.setMessage("验证码发送出错：服务器消息解析失败，请升级客户端或与客服联系。");
		}
		return resp;
	}

	/**
	 * 验证发送的验证码(requestCode=3014)
	 *
	 * @param session 当前用户
	 * @param code    验证码
	 * @return 结果
	 */
	public Response<Object> verifyCode(Session session, String code) {
		Response<Object> resp = new Response<>();
		Map<String, String> parameters = new HashMap<>();
		parameters.put("requestCode", "3014");//请求编号
		parameters.put("token", session.getSubject());//token
		// The code is masked in the log because its key is exactly "code".
		parameters.put("code", code);
		AppLog.error(maskForLog(parameters));
		String response;
		try {
			response = HttpClient.create().postForm(socialUrl, parameters);
			JSONArray jsonArray = new JSONArray(response);
			resp.setSuccess(jsonArray.getInt(1) == 10000);
			if (resp.isSuccess()) {
				resp.setData(jsonArray.getString(2));
			} else {
				resp.setMessage(jsonArray.getString(2));
			}
		} catch (IOException e) {
			resp.setSuccess(false);
			resp.setMessage("验证验证码失败，请检查网络连接……");
		} catch (JSONException e) {
			resp.setSuccess(false);
			resp.setMessage("验证验证码出错：服务器消息解析失败，请升级客户端或与客服联系。");
		}
		return resp;
	}

	/**
	 * 获取手机短信验证码(requestCode=3015)
	 *
	 * @param session 当前用户
	 * @param mobile  手机号
	 * @return 结果
	 */
	public Response<Object> requestVerificationCode(Session session, String mobile) {
		Response<Object> resp = new Response<>();
		Map<String, String> parameters = new HashMap<>();
		parameters.put("requestCode", "3015");//请求编号
		parameters.put("token", session.getSubject());//token
		// The phone number is sent as given and is not masked in the log.
		parameters.put("cell", mobile);
		AppLog.error(maskForLog(parameters));
		String response;
		try {
			response = HttpClient.create().postForm(socialUrl, parameters);
			JSONArray jsonArray = new JSONArray(response);
			resp.setSuccess(jsonArray.getInt(1) == 10000);
			if (resp.isSuccess()) {
				resp.setData(jsonArray.getString(2));
			} else {
				resp.setMessage(jsonArray.getString(2));
			}
		} catch (IOException e) {
			resp.setSuccess(false);
			resp.setMessage("获取验证码失败，请检查网络连接……");
		} catch (JSONException e) {
			resp.setSuccess(false);
			resp.setMessage("获取验证码出错：服务器消息解析失败，请升级客户端或与客服联系。");
		}
		return resp;
	}

	/**
	 * 验证手机短信验证码(requestCode=3016)
	 *
	 * @param session 当前用户
	 * @param cell    手机号
	 * @param code    验证码
	 * @return 结果
	 */
	public Response<Object> verifyVerificationCode(Session session, String cell, String code) {
		Response<Object> resp = new Response<>();
		Map<String, String> parameters = new HashMap<>();
		parameters.put("requestCode", "3016");//请求编号
		parameters.put("token", session.getSubject());//token
		parameters.put("cell", cell);
		parameters.put("code", code);
		// Both the token and the code are masked in the logged copy; the cell is logged as given.
		AppLog.error(maskForLog(parameters));
		String response;
		try {
			response = HttpClient.create().postForm(socialUrl, parameters);
			JSONArray jsonArray = new JSONArray(response);
			resp.setSuccess(jsonArray.getInt(1) == 10000);
			if (resp.isSuccess()) {
				resp.setData(jsonArray.getString(2));
			} else {
				resp.setMessage(jsonArray.getString(2));
			}
		} catch (IOException e) {
			resp.setSuccess(false);
			resp.setMessage("验证验证码失败，请检查网络连接……");
		} catch (JSONException e) {
			resp.setSuccess(false);
			resp.setMessage("验证验证码出错：服务器消息解析失败，请升级客户端或与客服联系。");
		}
		return resp;
	}

	/**
	 * 客户退出（requestCode=1003），无会话或无token时直接返回成功
	 *
	 * @return 退出消息
	 */
	public Response<String> logout(Session session) {
		Response<String> resp = new Response<>();
		// With no session or no token there is nothing to end on the server, so success is
		// returned without a request and with no data or message.
		if (session != null && session.getSubject() != null) {
			Map<String, String> parameters = new HashMap<>();
			parameters.put("requestCode", "1003");//请求编号
			parameters.put("username", session.getUserId());
			// Logout resends the username and password along with the token.
			parameters.put("password", session.getAccountCode());
			parameters.put("token", session.getSubject());//token
			parameters.put("vendor", "JGJ");
			parameters.put("vendor_key", "YOUR_VENDOR_KEY");
			String response;
			try {
				response = HttpClient.create().postForm(socialUrl, parameters);
				JSONArray jsonArray = new JSONArray(response);
				resp.setSuccess(jsonArray.getInt(1) == 10000);
				if (resp.isSuccess()) {
					resp.setData(jsonArray.getString(2));
				} else {
					resp.setMessage(jsonArray.getString(2));
				}
			} catch (IOException e) {
				resp.setSuccess(false);
				resp.setMessage("退出应用失败，请检查网络连接……");
			} catch (JSONException e) {
				resp.setSuccess(false);
				resp.setMessage("退出应用出错：服务器消息解析失败，请升级客户端或与客服联系。");
			}
		} else {
			resp.setSuccess(true);
		}
		return resp;
	}

	/**
	 * 获取入金通道列表(requestCode=4001)
	 *
	 * @param session 登录信息
	 * @return 入金通道列表
	 */
	public List<Order> getGateways(Session session) throws IOException, JSONException, ServiceException {
		// The investor id comes from session.getInvestorId().
		String query = "?requestCode=4001&investor_id=" + session.getInvestorId() + "&token=" + session.getSubject();
		// Investor id and token go in the query string; a refusal throws ServiceException carrying
		// only the server text.
		String response = HttpClient.create().get(socialUrl + query);
		JSONArray jsonArray = new JSONArray(response);
		if (jsonArray.getInt(1) != 10000) {
			throw new ServiceException(jsonArray.getString(2));
		}

		List<Order> gateways = new ArrayList<>();
		JSONArray jsonObjects = jsonArray.getJSONArray(2);
		for (int i = 0; i < jsonObjects.length(); i++) {
			JSONObject jsonObject = jsonObjects.getJSONObject(i);
			Order gateway = new Order();
			gateway.setClientId(jsonObject.getString("code"));//通道代码
			gateway.setOrderId(jsonObject.getString("name"));//通道名字
			// A missing gateway_desc becomes "", and the other optString fields below also default
			// to "".
			gateway.setContractNo(jsonObject.optString("gateway_desc", ""));//描述
			gateway.setOrderNo(jsonObject.optString("targetAddr"));//地址
			gateway.setAccountId(jsonObject.optString("resultOkUrl"));//成功返回的url
			gateway.setSymbol(jsonObject.optString("privateKey"));//商户私钥
			gateway.setExchange(jsonObject.optString("resultFailUrl"));//失败返回的url
			gateway.setSide(jsonObject.optString("merchantId"));//商户号
			gateway.setTimeInForce(jsonObject.optString("notifyUrl"));//异步通知的url
			gateway.setOrderType(jsonObject.optInt("gatewayType"));// 通道类型
			gateway.setQuantity(jsonObject.optInt("gatewayMode"));// 通道模式
			// The optDouble limits and rates below become NaN when absent, and the optInt type and
			// mode become 0.
			gateway.setPrice(jsonObject.optDouble("payMinValue"));//最小支付金额
			gateway.setStopPrice(jsonObject.optDouble("payCommissionRate"));//支付费率
			gateway.setFilledPrice(jsonObject.optDouble("payMinCommission"));//最小支付服务费
			gateway.setCommission(jsonObject.optDouble("refundMinValue"));//最小退款金额
			gateway.setFee(jsonObject.optDouble("refundMaxValue"));//最大退款金额
			gateway.setNetAmount(jsonObject.optDouble("refundCommissionRate"));//退款费率
			gateway.setTotalAmount(jsonObject.optDouble("refundMinCommission"));//最小退款手续费

			// iconUrl is a relative path joined to socialUrl cut at its last slash. For example,
			// base "a/b/c" and icon "i.png" give "a/b/i.png".
			if (jsonObject.opt("iconUrl") != null)// 图标
				gateway.setRemark(socialUrl.substring(0, socialUrl.lastIndexOf("/")) + "/" + jsonObject.getString("iconUrl"));
			// The active flag is set only when the key is present, and only "Y" makes it true.
			if (jsonObject.opt("agreementRequired") != null)//是否需要签约
				gateway.setActive("Y".equals(jsonObject.optString("agreementRequired")));
			// optJSONArray returns null when barcodes is absent, and legs is then not set at all.
			JSONArray adds = jsonObject.optJSONArray("barcodes");
			if (adds != null) {
				List<Contact> addresses = new ArrayList<>();
				for (int j = 0; j < adds.length(); j++) {
					JSONObject address = adds.getJSONObject(j);
					Contact add = new Contact();
					add.setName(address.optString("payAddr"));//支付地址
					add.setPhone(address.optString("barcodeAddr"));//二维码地址
					add.setEmail(address.optString("name"));//名称
					add.setAddress(address.optString("cname"));//中文名称
					// Keeps the last path segment of the barcode address. For example, "p/q/r"
					// gives "r", text with no slash is kept whole, and "" gives "".
					String[] bankCard = add.getPhone().split("/");//取二维码地址最后一段
					add.setZipCode(bankCard[bankCard.length - 1]);
					addresses.add(add);
				}
				gateway.setLegs(addresses);
			}
			gateways.add(gateway);
		}

		return gateways;
	}

	/**
	 * 获取可用银行列表(requestCode=4012)，同一银行多种卡类型时标记为Both
	 *
	 * @param session 登录信息
	 * @return 银行列表
	 */
	public List<Account> getBankList(Session session) throws IOException, JSONException, ServiceException {
		// Investor id, token and a fixed gateway value are sent as query parameters.
		String query = "?requestCode=4012&investor_id=" + session.getInvestorId() + "&token=" + session.getSubject() + "&gateway=" + "jdpay";
		String response = HttpClient.create().get(socialUrl + query);
		// The raw reply is written to the error log before parsing.
		AppLog.error(response);
		JSONArray jsonArray = new JSONArray(response);
		if (jsonArray.getInt(1) != 10000) {
			// The server text is shown through AppSettings before the exception is thrown.
			AppSettings.getInstance().showMessage(jsonArray.getString(2));
			throw new ServiceException("获取可用银行列表失败：" + jsonArray.getString(2));
		}
		JSONArray jsonObjects = jsonArray.getJSONArray(2);
		List<Account> accounts = new ArrayList<>();
		Map<String, Account> map = new HashMap<>();
		for (int i = 0; i < jsonObjects.length(); i++) {
			JSONObject jsonObject = jsonObjects.getJSONObject(i);
			Account account = new Account();
			account.setSector(jsonObject.getString("bankCode"));//银行代码
			account.setName(jsonObject.getString("bankName"));//银行名称
			// Rows are grouped by bank code. The first row for a code keeps its card type, and any
			// later row with the same code is marked "Both". For example, two rows with code B1
			// (debit, then credit) give one account of type "Both".
			if (map.get(account.getSector()) == null) {
				account.setMarket(jsonObject.getString("bankCardType"));//银行卡类型
			} else {
				account.setMarket("Both");
			}
			// A later row replaces the earlier Account, so the kept name comes from the last row
			// with that code.
			map.put(account.getSector(), account);
		}
		// The result follows HashMap iteration order, not the order the server sent.
		accounts.addAll(map.values());
		return accounts;
	}

	/**
	 * 获取绑定银行卡银行列表(requestCode=4013)
	 *
	 * @param session 登录信息
	 * @return 银行卡列表
	 */
	public List<Account> getBoundBankCards(Session session) throws IOException, JSONException, ServiceException {
		String query = "?requestCode=4013&investor_id=" + session.getInvestorId() + "&token=" + session.getSubject();
		String response = HttpClient.create().get(socialUrl + query);
		JSONArray jsonArray = new JSONArray(response);
		if (jsonArray.getInt(1) != 10000) {
			throw new ServiceException("获取绑定银行卡银行列表失败：" + jsonArray.getString(2));
		}
		JSONArray jsonObjects = jsonArray.getJSONArray(2);
		List<Account> bindBankCards = new ArrayList<>();
		for (int i = 0; i < jsonObjects.length(); i++) {
			JSONObject jsonObject = jsonObjects.getJSONObject(i);
			Account bindBankCard = new Account();
			// Every field is read with getString, so any missing key fails the whole list.
			bindBankCard.setSector(jsonObject.getString("bankCode"));//银行代码
			bindBankCard.setMarket(jsonObject.getString("bankCardType"));//银行卡类型
			bindBankCard.setCode(jsonObject.getString("agreementNo"));//协议号
			bindBankCard.setRegion(jsonObject.getString("bankNo"));//卡号
			bindBankCard.setName(jsonObject.getString("bankName"));//银行名称
			bindBankCard.setCurrency(jsonObject.getString("idCard"));//身份证号
			bindBankCard.setCountry(jsonObject.getString("realName"));//真实姓名
			bindBankCard.setExchange(jsonObject.getString("mobileNo"));//手机号
			bindBankCard.setRemark(jsonObject.getString("province"));//省份
			bindBankCard.setMemo(jsonObject.getString("city"));//城市
			bindBankCards.add(bindBankCard);
		}
		return bindBankCards;
	}

	/**
	 * 绑定银行卡(requestCode=4014)
	 *
	 * @param session      登录信息
	 * @param agreementNo  协议号
	 * @param bankNo       未使用
	 * @param bankCode     银行编码
	 * @param bankCardType 类型
	 * @param bankCardNo   卡号
	 * @param bankName     银行名称
	 * @param realName     真实名字
	 * @param idNo         证件号码
	 * @param idType       证件类型
	 * @param mobileNo     手机号
	 * @param idCard       未使用
	 * @param province     未使用
	 * @return 服务器返回内容
	 */
	public String bindBankCard(Session session, String agreementNo, String bankNo,
							   String bankCode, String bankCardType, String bankCardNo,
							   String bankName, String realName, String idNo,
							   String idType, String mobileNo, String idCard,
							   String province) throws IOException, JSONException, ServiceException {
		// bankNo, idCard and province are not put into the form.
		Map<String, String> params = new HashMap<>();
		params.put("requestCode", String.valueOf(4014));
		params.put("investor_id", String.valueOf(session.getInvestorId()));//投资者id
		params.put("token", session.getSubject());
		params.put("bank_code", bankCode);//银行编码
		params.put("bank_name", bankName);//银行名
		params.put("bank_card_type", bankCardType);//银行卡类型
		params.put("bank_card_no", bankCardNo);//银行卡号
		params.put("real_name", realName);//真实姓名
		params.put("id_no", idNo);//证件号码
		params.put("id_type", idType);//证件类型
		params.put("mobile_no", mobileNo);//手机号
		params.put("gateway", "jdpay");
		// The user_ip field is filled from session.getBranch().
		params.put("user_ip", session.getBranch());
		params.put("vendor", "JGJ");//客户端类型
		params.put("agreement_no", agreementNo);//协议号
		String response = HttpClient.create().postForm(socialUrl, params);
		JSONArray jsonArray = new JSONArray(response);
		if (jsonArray.getInt(1) != 10000) {
			AppSettings.getInstance().showMessage(jsonArray.getString(2));
			throw new ServiceException("解绑银行卡失败：" + jsonArray.getString(2));
		}
		// Returns the server's element-2 text after the success check.
		return jsonArray.getString(2);
	}

	/**
	 * 绑定银行卡第一步（requestCode=4004）
	 *
	 * @param session      登录信息
	 * @param bankCode     银行编码
	 * @param bankCardType 银行卡类型
	 * @param bankCardNo   银行卡号
	 * @param bankName     银行名称
	 * @param realName     真实名称
	 * @param idNo         证件号
	 * @param idType       证件类型
	 * @param mobileNo     手机号码
	 * @param bankCityCode 未使用
	 * @param idCard       未使用
	 * @param province     未使用
	 * @param userIp       用户ip
	 * @return 请求编号
	 */
	public String bindBankCardStep1(Session session, String bankCode, String bankCardType,
									String bankCardNo, String bankName, String realName,
									String idNo, String idType, String mobileNo,
									String bankCityCode, String idCard, String province, String userIp) throws IOException, JSONException, ServiceException {
		Map<String, String> params = new HashMap<>();
		params.put("requestCode", String.valueOf(4004));
		params.put("investor_id", String.valueOf(session.getInvestorId()));//投资者id
		params.put("token", session.getSubject());
		params.put("bank_code", bankCode);//银行编码
		params.put("bank_name", bankName);//银行名
		params.put("bank_card_type", bankCardType);//银行卡类型
		params.put("bank_card_no", bankCardNo);//银行卡号
		params.put("real_name", realName);//真实姓名
		params.put("id_no", idNo);//证件号码
		params.put("id_type", idType);//证件类型
		params.put("mobile_no", mobileNo);//手机号
		params.put("gateway", "jdpay");
		// Unlike bindBankCard, this step takes the user IP from its argument.
		params.put("user_ip", userIp);
		params.put("vendor", "JGJ");//客户端类型
		String response = HttpClient.create().postForm(socialUrl, params);
		JSONArray jsonArray = new JSONArray(response);
		if (jsonArray.getInt(1) != 10000) {
			AppSettings.getInstance().showMessage(jsonArray.getString(2));
			throw new ServiceException("绑定银行卡步骤1失败：" + jsonArray.getString(2));
		}
		// The requestNo from the reply object is what bindBankCardStep2 expects as its requestNo.
		return jsonArray.getJSONObject(2).getString("requestNo");
	}

	/**
	 * 绑定银行卡第二步（requestCode=4005）
	 *
	 * @param session   登录信息
	 * @param requestNo 申请编号
	 * @param code      验证码
	 * @param gateway   通道
	 * @return 协议号
	 */
	public String bindBankCardStep2(Session session, String requestNo, String code, String gateway) throws IOException, JSONException, ServiceException {
		// The values are appended to the query exactly as given, with no encoding.
		String query = "?requestCode=4005&"
				+ "investor_id=" + session.getInvestorId() + "&"
				+ "token=" + session.getSubject() + "&"
				+ "request_no=" + requestNo + "&"
				+ "code=" + code + "&"
				+ "gateway=" + gateway;
		String response = HttpClient.create().get(socialUrl + query);
		JSONArray jsonArray = new JSONArray(response);
		if (jsonArray.getInt(1) != 10000) {
			AppSettings.getInstance().showMessage(jsonArray.getString(2));
			throw new ServiceException("绑定银行卡步骤2失败：" + jsonArray.getString(2));
		}
		// The returned agreementNo is the value the other card calls take as agreementNo.
		return jsonArray.getJSONObject(2).getString("agreementNo");
	}

	/**
	 * 解绑银行卡（requestCode=4006）
	 *
	 * @param session     登录信息
	 * @param agreementNo 协议号
	 * @param bankCode    未使用
	 * @return 服务器返回内容
	 */
	public String unbindBankCard(Session session, String agreementNo, String bankCode) throws IOException, JSONException, ServiceException {
		// bankCode is not sent, and the gateway value is fixed.
		String query = "?requestCode=4006&"
				+ "investor_id=" + session.getInvestorId() + "&"
				+ "token=" + session.getSubject() + "&"
				+ "agreement_no=" + agreementNo + "&"
				+ "gateway=" + "jdpay";
		String response = HttpClient.create().get(socialUrl + query);
		JSONArray jsonArray = new JSONArray(response);
		if (jsonArray.getInt(1) != 10000) {
			// On failure this call only throws, with no message shown through AppSettings.
			throw new ServiceException("解绑银行卡失败：" + jsonArray.getString(2));
		}
		return jsonArray.getString(2);
	}

	/**
	 * 金额确认(requestCode=4015)
	 *
	 * @return 两段返回内容以&连接
	 */
	public String queryAmountConfirm(Session session, String agreementNo, String amount, String type, String orderId) throws IOException, JSONException, ServiceException {
		Map<String, String> params = new HashMap<>();
		params.put("requestCode", "4015");
		params.put("token", session.getSubject());
		// The agreementNo argument is sent under the "gateway" key.
		params.put("gateway", agreementNo);//通道
		params.put("amount", amount);//金额
		params.put("currency", type);//币种
		params.put("comment", orderId);//备注
		// user_ip here comes from session.getHost(), whereas the other payment calls use
		// getBranch().
		params.put("user_ip", session.getHost());//ip

		String response = HttpClient.create().postForm(socialUrl, params);
		JSONArray jsonArray = new JSONArray(response);
		if (jsonArray.getInt(1) != 10000) {
			AppSettings.getInstance().showMessage(jsonArray.getString(2));
			throw new ServiceException("金额确认失败：" + jsonArray.getString(2));
		}
		// Joins elements 2 and 3 with "&". For example, "abc" and "xyz" give "abc&xyz", and a
		// missing element 3 throws JSONException.
		return jsonArray.getString(2) + "&" + jsonArray.getString(3);
	}

	/**
	 * 出金第一步(requestCode=4016)
	 *
	 * @param session     登录信息
	 * @param amount      金额
	 * @param comment     备注
	 * @param currency    币种
	 * @param agreementNo 协议号
	 * @param gateway     通道
	 * @return 服务器返回内容
	 * @throws IOException
	 * @throws JSONException
	 * @throws ServiceException
	 */
	public String confirmAmount(Session session, String amount, String comment, String currency, String agreementNo, String gateway) throws IOException, JSONException, ServiceException {
		Map<String, String> params = new HashMap<>();
		params.put("requestCode", "4016");
		params.put("investor_id", session.getInvestorId() + "");
		params.put("token", session.getSubject());
		params.put("amount", amount);//金额
		params.put("agreement_no", agreementNo);//协议号
		params.put("comment", comment);//备注
		params.put("currency", currency);//币种
		params.put("gateway", gateway);
		// user_ip is taken from session.getBranch().
		params.put("user_ip", session.getBranch());

		String response = HttpClient.create().postForm(socialUrl, params);
		// The raw reply is logged before parsing.
		AppLog.info("出金第一步返回：" + response);
		JSONArray jsonArray = new JSONArray(response);
		if (jsonArray.getInt(1) != 10000) {
			throw new ServiceException("退款失败：" + jsonArray.getString(2));
		}
		return jsonArray.getString(2);
	}

	/**
	 * 入金退款流程结束后的流程询问（requestCode=4009）
	 *
	 * @param session 登录信息
	 * @param code    商户订单号
	 * @return 查询提示
	 * @throws IOException
	 * @throws JSONException
	 * @throws ServiceException 其他失败
	 * @throws ClientException  返回的第4项以1开头时
	 */
	public String queryRefund(Session session, String code) throws IOException, JSONException, ServiceException, ClientException {
		Map<String, String> parameters = new HashMap<>();
		parameters.put("requestCode", "4009");//请求编号
		parameters.put("code", code);
		parameters.put("token", session.getSubject());
		String response = HttpClient.create().postForm(socialUrl, parameters);
		JSONArray jsonArray = new JSONArray(response);
		if (jsonArray.getInt(1) == 10000) {
			return jsonArray.getString(2);
		} else if (jsonArray.optString(3).startsWith("1")) {
			throw new ClientException(jsonArray.getString(2));
		} else {
			throw new ServiceException("退款失败：" + jsonArray.getString(2));
		}
	}

	/**
	 * 修改用户信息(requestCode=3012)
	 *
	 * @param session      当前用户
	 * @param changedField 改变的字段，会被加入请求参数
	 * @return 响应
	 */
	public Response<String> updateUserInfo(Session session, Map<String, String> changedField) {
		Response<String> resp = new Response<>();
		// The caller's map is modified: requestCode, investor_id and token are added to it and
		// remain there after the call.
		changedField.put("requestCode", "3012");//请求编号
		changedField.put("investor_id", session.getInvestorId() + "");//用户id
		// Appending "" turns a null token into the text "null".
		changedField.put("token", session.getSubject() + "");
		try {
			String response = HttpClient.create().postForm(socialUrl, changedField);
			JSONArray jsonArray = new JSONArray(response);
			resp.setSuccess(jsonArray.getInt(1) == 10000);
			// On success neither data nor message is set; only the flag tells the caller the
			// update went through.
			if (!resp.isSuccess()) {
				resp.setMessage(jsonArray.getString(2));
			}
		} catch (IOException e) {
			e.printStackTrace();
			resp.setSuccess(false);
			resp.setMessage("用户信息修改失败,请检查网络连接.");
		} catch (JSONException e) {
			e.printStackTrace();
			resp.setSuccess(false);
			resp.setMessage("服务器消息解析失败,请升级客户端,或与客服联系");
		}
		return resp;
	}
}
