package com.lk.api;

/**
 * Thrown by RemoteApiClient when the server refuses a request for a reason the user must fix
 * (a reply whose fourth item starts with "1"); the message is the text shown to the user.
 */
public class ClientException extends Exception {
	private static final long serialVersionUID = 1L;

	public ClientException(String message) {
		super(message);
	}
}
