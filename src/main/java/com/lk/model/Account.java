package com.lk.model;

import java.io.Serializable;

/**
 * Bank card / bank entry of the capital screens, filled by RemoteApiClient (4012, 4013).
 * sector = bank code, name = bank name, market = card type, code = agreement number, region = card
 * number, currency = id card number, country = real name, exchange = mobile number, remark =
 * province, memo = city. Travels in a Bundle, hence Serializable.
 */
public class Account implements Serializable {
	private static final long serialVersionUID = 1L;
	private String code;
	private String country;
	private String currency;
	private String exchange;
	private String market;
	private String name;
	private String region;
	private String sector;
	private boolean active;
	private String memo;
	private String remark;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getExchange() {
		return exchange;
	}

	public void setExchange(String exchange) {
		this.exchange = exchange;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getSector() {
		return sector;
	}

	public void setSector(String sector) {
		this.sector = sector;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
