/*
 * Vibrates with fixed on/off patterns. Each play method picks a pattern and passes it to vibrate
 * with repeat -1, so the pattern runs once and does not loop.
 */
package com.hc.hctrader.alert;

import android.content.Context;
import android.os.Vibrator;

public class VibratePlayer implements AlertPlayer {

	private Vibrator vibrator;
	
	public VibratePlayer(Context context) {
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE); 
	}
	
	@Override
	public void play() {
		// The values alternate between wait and vibrate times in milliseconds, starting with a 0
		// ms wait.
		long[] heartbeatPattern = new long[] {0, 100, 100, 100, 100, 100, 100, 100, 200, 100, 100, 100, 100, 100, 100, 100};
		vibrate(heartbeatPattern, -1);
	}
	
	@Override
	public void play(int n) {
		// Only n == 1 picks the shorter pulsed pattern. Any other n gives two 1000 ms vibrations
		// with 500 ms between them.
		if(n == 1)
		{
			long[] msPattern = new long[]{0,200,200,200,300,200,200,200};
			vibrate(msPattern, -1); 
		}
		else
		{
			long[] defaultPattern = new long[]{0,1000,500,1000}; 
			vibrate(defaultPattern, -1);
		}
	}
	
	@Override
	public void play(double sound) {
	}
	
	private void vibrate(long[] pattern, int repeat) {
		vibrator.vibrate(pattern, repeat);
	}

}
