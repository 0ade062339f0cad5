package com.lk.model;

import java.io.Serializable;

/**
 * Result of a registration (3002): host = user name, protocol = password; the register screen
 * writes the account type (1 firm, 0 simulation) into port. Travels in a Bundle, hence Serializable.
 */
public class Endpoint implements Serializable {
	private static final long serialVersionUID = 1L;
	private String host;
	private short port;
	private String protocol;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public short getPort() {
		return port;
	}

	public void setPort(short port) {
		this.port = port;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
}
