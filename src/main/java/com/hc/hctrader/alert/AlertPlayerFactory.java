/*
 * Builds an alert player from an int type: 0 gives beep plus vibration, 1 vibration only and 2
 * beep only.
 */
package com.hc.hctrader.alert;

import android.content.Context;

public class AlertPlayerFactory {
	
	public static AlertPlayer create(Context context, int type) {
		AlertPlayer player = null;
		
		switch(type) {
		case 0:
			player = new BeepVibratePlayer(context);
			break;
		case 1:
			player = new VibratePlayer(context);
			break;
		case 2:
			player = new BeepPlayer(context);
			break;
		// Any other type returns null, so callers must check the result.
		default:
			break;
		}
		
		return player;
	}

}
