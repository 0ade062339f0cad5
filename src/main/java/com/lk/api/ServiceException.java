package com.lk.api;

/**
 * Thrown by RemoteApiClient when the server answers a request with a failure; the message is
 * the text shown to the user.
 */
public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}
}
