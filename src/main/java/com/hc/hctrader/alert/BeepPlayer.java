/*
 * Plays the raw beep resource through one MediaPlayer, which the constructor prepares once. All
 * three play overloads ignore their argument and just start that same player.
 */
package com.hc.hctrader.alert;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.hc.hctrader.base2.AppSettings;
import com.lk.jgjtrader.R;

import java.io.IOException;

public class BeepPlayer implements AlertPlayer {

	private MediaPlayer player;
	
	public BeepPlayer(Context context) {
    	player = new MediaPlayer();
    	player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    	
    	AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    	// The music stream's current volume index is read as an int and passed to setVolume for
    	// both channels.
    	int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    	AssetFileDescriptor fd = context.getResources().openRawResourceFd(R.raw.beep);
    	
    	try {
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			// The descriptor is closed once setDataSource has taken its offset and length.
			fd.close();
			player.setVolume(vol, vol);
			player.prepare();
		} catch (IOException e) {
			// After a failed setup the player is null, so every play call does nothing; the error
			// is shown as a message through AppSettings.
			player = null;
			AppSettings.getInstance().showMessage("声音初始化失败: " + e.getMessage());
		}

	}
	
	@Override
	public void play() {
		if(player != null) {
			player.start();
		}
	}
	@Override
	public void play(int n) {
		if(player != null) {
			player.start();
		}

	}
	@Override
	public void play(double sound) {
		if(player != null) {
			player.start();
		}

	}

}
