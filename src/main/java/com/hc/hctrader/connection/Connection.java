/*
 * Contract for a connection keeper: context, status, health checks, restart, error reporting,
 * auto-reconnect switch and stop hook.
 */
package com.hc.hctrader.connection;

import android.content.Context;

/**
 * A connection instance
 */
public interface Connection {
	
	void setContext(Context activity);
	
	void checkConnection();
	
	void restart();
	
	boolean isConnected();

	void onError(Exception e, String message);

	void setAutoReconnect(boolean autoReconnect);

	void onStop();

	void setStatus(int status);
}
