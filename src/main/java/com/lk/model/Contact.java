package com.lk.model;

import java.io.Serializable;

/**
 * Barcode address of a payment gateway (4001 "barcodes"): name = pay address, phone = barcode
 * address, email = gateway name ("alipay", "tenpay"), address = Chinese name, zipCode = last path
 * segment of the barcode address. Travels in a Bundle, hence Serializable.
 */
public class Contact implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String phone;
	private String email;
	private String address;
	private String zipCode;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}
}
