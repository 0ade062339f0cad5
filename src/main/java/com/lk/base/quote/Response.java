/*
 * Carries one decoded reply frame from readResponse, plus the topic the reader thread routes it
 * under and the failure details set when reading or parsing fails.
 */
package com.lk.base.quote;

/**
 * The response class
 *
 */
public class Response {
	/**
	 * The payload decoded as text in the channel charset.
	 */
	private String content;
	private short type;
	private short flag;

	/**
	 * The bytes left after gunzip and decrypt, as the frame flag selects.
	 */
	private byte[] payload;
	private String topic;
	/**
	 * readResponse leaves this false, and the reader thread sets it to false on IO and JSON
	 * failures.
	 */
	private boolean success = false;
	private String message;

    private Exception exception;
    
    private boolean oneWay;
    
    private int code;

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}
	
	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getTopic() {
		return topic;
	}
	
	public void setTopic(String topic) {
		this.topic = topic;
	}
	
	public short getType() {
		return type;
	}
	
	public void setType(short type) {
		this.type = type;
	}

	public void setFlag(short flag) {
		this.flag = flag;
	}

	public String getContent() {
		return content;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public boolean isOneWay() {
		return oneWay;
	}
	
	public void setOneWay(boolean oneWay) {
		this.oneWay = oneWay;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
}
