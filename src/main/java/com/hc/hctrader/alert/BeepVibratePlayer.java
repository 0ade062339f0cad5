/*
 * Adds the beep to VibratePlayer's vibration. The constructor lets the superclass get the
 * vibrator, then prepares its own MediaPlayer as BeepPlayer does. play() and play(int) vibrate
 * first and then start the beep. play(double) is not overridden here, so it reaches
 * VibratePlayer's empty method and gives neither sound nor vibration.
 */
package com.hc.hctrader.alert;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.hc.hctrader.base2.AppSettings;
import com.lk.jgjtrader.R;

import java.io.IOException;

public class BeepVibratePlayer extends VibratePlayer {
	
	/**
	 * This is a separate field from anything in the superclass, which keeps only the vibrator.
	 */
	private MediaPlayer player;

	public BeepVibratePlayer(Context context) {
		super(context);
		
    	player = new MediaPlayer();
    	player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    	
    	AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    	AssetFileDescriptor fd = context.getResources().openRawResourceFd(R.raw.beep);
    	int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    	
    	try {
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
			player.setVolume(vol, vol);
			player.prepare();
		} catch (IOException e) {
			// If the sound setup fails, vibration still works and only the beep is skipped.
			player = null;
			AppSettings.getInstance().showMessage("声音初始化失败: " + e.getMessage());
		}

	}
	
	@Override
	public void play() {
		super.play();
		if(player != null) {
			player.start();
		}
	}
	
	@Override
	public void play(int n) {
		super.play(n);
		if(player != null) {
			player.start();
		}
	}

}
