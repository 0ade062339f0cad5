/*
 * Checks for a newer app version and reacts on the handler's thread. A version code of -1 or 0
 * reports "already latest" through listener.onError. Any other code shows a dialog, not
 * cancelable, that lists the new features. Choosing download opens a download progress dialog,
 * which is given the listener, and choosing later calls onSuccess with null.
 */
package com.hc.hctrader.data.callback;

import android.content.Context;
import android.content.DialogInterface;

import com.hc.hctrader.model.Version;
import com.hc.hctrader.module.custom.SlideableDialog;
import com.hc.hctrader.module.custom.DownloadProgressDialog;
import com.hc.update.UpdateChecker;

public class UpdateCheckTask extends HandlerTask {

	private Context context;
	
	public UpdateCheckTask(Context context, LoadListener listener) {
		super(listener);
		this.context = context;
	}	

	@Override
	public void run() {
		// checkVersion runs on whatever thread executes this task; only the listener call and the
		// dialog are posted to the handler.
		UpdateChecker checker = UpdateChecker.newInstance(context);
		final Version version = checker.checkVersion();
		
		if(version.getVersionCode() == -1 || version.getVersionCode() == 0) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					listener.onError("已经是最新版本！", null);
					
				}
			});
		} else {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					showUpdateDialog(version);
				}
			});
		}
	}
	
	private void showUpdateDialog(Version version){
		SlideableDialog.Builder builder = new SlideableDialog.Builder(context);
		builder.setTitle("发现新版本，是否要下载？")
				.setPositiveButton("马上下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DownloadProgressDialog.create(context, "正在下载", "下载进度", false, listener).show();
					}
				})
				.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onSuccess(null);						
					}
				});
		if(version != null) {
			StringBuffer buffer = new StringBuffer();
			// Each feature becomes its own line of the message, and each line ends in a newline.
			for (String string : version.getFeatures()) {
				buffer.append(string + "\n");
			}
			builder.setMessage(buffer.toString());
		}
		builder.setCancelable(false);
		builder.create().show();
    }
}
