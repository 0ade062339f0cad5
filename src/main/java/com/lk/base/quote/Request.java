package com.lk.base.quote;

import com.lk.base.quote.util.UuidUtils;

/**
 * The request command class
 *
 */
public class Request {
	/**
	 * The request ID, used to register the response callback
	 */
	private String requestId = UuidUtils.randomId();
	
	/**
	 * Request body
	 */
	private String body;
	
	/**
	 * Request flag, selects how the body is zipped and/or encrypted
	 */
	private short flag;
	
	/**
	 * Command type
	 */
	private short type;
	
	public String getRequestId() {
		return requestId;
	}
	
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	
	public String getBody() {
		return body;
	}
	
	public void setBody(String body) {
		this.body = body;
	}
	
	public short getType() {
		return type;
	}
	
	public void setType(short type) {
		this.type = type;
	}

	public short getFlag() {
		return flag;
	}

	public void setFlag(short flag) {
		this.flag = flag;
	}
}
