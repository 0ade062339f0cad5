/*
 * Serializable state of the logged-in session, plus the live routing table of reply handlers.
 * Account and settings fields survive serialization. The attribute map, handler map and listener
 * array are transient and are rebuilt empty in readObject. ConnectionChannel looks reply handlers
 * up here by topic, and ConnectionManager binds the market reply topics into the same map.
 */
package com.lk.base.quote;

import android.util.SparseArray;

import com.hc.hctrader.module.tradelive.TradeAccount;
import com.lk.quote.market.callback.ResponseCallback;
import com.lk.a.a.market.ContractInfo;
import com.lk.a.a.market.Profile;
import com.lk.a.a.market.TradeConfig;
import com.lk.a.a.market.TradeRuleSet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Current session status
 */
public class Session implements Serializable {

	/**
	 * Changing this value makes previously serialized sessions fail to deserialize with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 6362249710997499205L;
	
	private int investorId;
	
	private String accountCode, userId, token;
	
	private String environment;
	
	private List<String> channels;
	
	private String mode;
	
	private String host;
	
	private String bizType;
	
	private String note;
	
	private boolean active;
	
	private String region;
	
	private String brokerage;
	
	private byte status;
	
	private int sequence;
	
	private String remark;
	
	private String subject;
	
	private String serverName;
	
	private long timestamp;
	
	private Date lastLoginTime;
	
	private long duration;
	
	private Profile profile;
	
	private ContractInfo account;
	
	private TradeConfig settings;
	
	private TradeRuleSet policy;
	
	/**
	 * Not transient, so topic flags are kept across serialization, unlike the maps below.
	 */
	private Map<String, Boolean> topicFlags = new HashMap<String, Boolean>();
	
	/**
	 * Transient, so it is skipped by serialization and restored empty in readObject.
	 */
	private transient Map<String, Object> attributes = new HashMap<String, Object>();
	
	/**
	 * Keyed by topic or by request ID, because ConnectionChannel registers under request IDs and
	 * looks up under reply topics.
	 */
	private transient Map<String, ResponseCallback> handlers = new HashMap<String, ResponseCallback>();
	
	private transient SparseArray<TradeAccount> listeners = new SparseArray<>();
	
	/**
	 * Deserialization does not run field initializers. Without this method the transient maps
	 * would come back null, and registerHandler would throw a NullPointerException.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		attributes = new HashMap<String, Object>();
		handlers = new HashMap<String, ResponseCallback>();
		listeners = new SparseArray<>();
	}
	
	/**
	 * Returns the live array, so changes made by callers affect this session.
	 */
	public SparseArray<TradeAccount> getListeners(){
		return listeners;
	}
	
	/**
	 * Attributes live only in memory and are dropped when the session is serialized.
	 */
	public void putAttribute(String attr, Object value) {
		attributes.put(attr, value);
	}
	
	public Object getAttribute(String attr) {
		return attributes.get(attr);
	}
	
	public void clearTopicFlags() {
		topicFlags.clear();
	}
	
	/**
	 * A later handler for the same topic replaces the earlier one, and a null topic is a valid
	 * HashMap key.
	 */
	public void registerHandler(String topic, ResponseCallback handler) {
		handlers.put(topic, handler);
	}

	/**
	 * Removing an unknown topic does nothing.
	 */
	public void unregisterHandler(String topic) {
		handlers.remove(topic);
	}
	
	/**
	 * Returns null when nothing is registered for the topic, which the reader thread treats as no
	 * handler.
	 */
	public ResponseCallback getHandler(String topic) {
		return handlers.get(topic);
	}
	
	/**
	 * Get account information
	 * @return the account
	 */
	public ContractInfo getAccount() {
		return account;
	}

	/**
	 * @param account the account to set
	 */
	public void setAccount(ContractInfo account) {
		this.account = account;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getToken() {
		return token;
	}

	public String getServerName() {
		return serverName;
	}

	public int getInvestorId() {
		return investorId;
	}

	public void setInvestorId(int investorId) {
		this.investorId = investorId;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public String getEnvironment() {
		return environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public List<String> getChannels() {
		return channels;
	}

	public void setChannels(List<String> channels) {
		this.channels = channels;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getAccountCode() {
		return accountCode;
	}

	public void setAccountCode(String accountCode) {
		this.accountCode = accountCode;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public long getDuration() {
		return duration;
	}
	
	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setBizType(String bizType) {
		this.bizType = bizType;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getSubject(){
		return subject;
	}
	/**
	 * Returns the live map that clearTopicFlags empties.
	 */
	public Map<String, Boolean> getTopicFlags() {
		return topicFlags;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getBranch() {
		return brokerage;
	}

	/**
	 * Stored in the brokerage field, which getBranch also reads.
	 */
	public void setBranch(String branch) {
		this.brokerage = branch;
	}
	
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	public TradeConfig getSettings() {
		return settings;
	}

	public void setSettings(TradeConfig settings) {
		this.settings = settings;
	}

	public TradeRuleSet getPolicy() {
		return policy;
	}

	public void setPolicy(TradeRuleSet policy) {
		this.policy = policy;
	}

	public Date getLastLoginTime() {
		return lastLoginTime;
	}

	public void setRegion(String region) {
		this.region = region;
	}
}
