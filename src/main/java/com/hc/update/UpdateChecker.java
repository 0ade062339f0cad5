/*
 * Checks a server for a newer app build and downloads its APK to external storage. Both calls
 * build their URL from the decrypted update base in AppSettings plus a string resource.
 * checkVersion reports the outcome through the Version code. downloadApk streams the file and
 * reports progress to a listener. Another thread can stop it through setCancelled, which sets a
 * volatile flag that the download loop reads.
 */
package com.hc.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.model.Version;
import com.hc.hctrader.util.FileUtils;
import com.hc.hctrader.util.Rc4Cipher;
import com.lk.jgjtrader.R;
import com.lk.net.HttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 检测版本更新
 */
public class UpdateChecker {
	
	/**
	 * 下载进度监听接口
	 */
	public interface ProgressListener {

        /**
         * 下载进度变化
         * @param percent 百分比
         */
        void onProgress(int percent);

	}
	
    private Context context;
    /**
     * Volatile so that a value set from another thread is seen by the download loop; only
     * setCancelled changes it.
     */
    private volatile boolean cancelled = false;

    /**
     * 构造器
     * @param context 上下文
     */
    private UpdateChecker(Context context) {
        this.context = context;
    }

    /**
     * 初始化
     * @param context 上下文
     * @return 版本更新检测器
     */
    public static UpdateChecker newInstance(Context context) {
        return new UpdateChecker(context);
    }

    /**
     * 检测版本
     * @return 版本对象
     */
    public Version checkVersion() {
        // The result code is the newer server code when one exists, 0 when the installed build is
        // current or newer, and -1 when any step fails.
        Version version = new Version();
        try {
            int currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            String url = Rc4Cipher.decrypt(AppSettings.getInstance().getUpdateUrl())
                    + context.getString(R.string.com_lk_lktrader_update_server_version_url);
            String versionInfo = HttpClient.createWithTimeout(3000).get(url);
            // The reply is read as a JSON array of code, version name and an array of feature
            // strings. For example, [12,"2.1",["a"]] with installed code 10 yields code 12, name
            // "2.1" and features ["a"].
            JSONArray jsonArray = new JSONArray(versionInfo);
            int versionCode = jsonArray.getInt(0);
            if (versionCode > currentVersionCode) {
                version.setVersionCode(versionCode);
                version.setVersionString(jsonArray.getString(1));
                List<String> features = new ArrayList<String>();
                JSONArray array = jsonArray.getJSONArray(2);
                for (int i = 0; i < array.length(); i ++) {
                    features.add(array.getString(i));
                }
                version.setFeatures(features);
            } else {
                version.setVersionCode(0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(getClass().toString(), "", e);
            version.setVersionCode(-1);
        } catch (Exception e) {
            Log.e(getClass().toString(), "", e);
            version.setVersionCode(-1);
        }
        return version;
    }

    /**
     * 取消下载
     * @param cancelled 是否取消
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * 下载apk
     * @param listener 进度监听器
     * @return apk文件
     */
    public File downloadApk(ProgressListener listener) {
        InputStream apkStream = null;
        HttpURLConnection con = null;
        FileOutputStream apkOutStream = null;
        File apkFile = null;

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            AppSettings.getInstance().showMessage("请插入SD卡再进行升级。");
            // Returns null without any network work when external storage is not mounted.
            return apkFile;
        }
        String apkUrl = null;
        Environment.getExternalStorageDirectory().getAbsolutePath();
        File apkpath = FileUtils.getExternalDir();
        try {
            apkFile = new File(apkpath, "lktrader.apk");
            // Any earlier file of the same name is removed before a fresh copy is written.
            apkFile.delete();
            apkOutStream = new FileOutputStream(apkFile);
            byte[] buffer = new byte[1024];
            int readLength;
            long total = 0;
            int counter = 0;
            apkUrl = Rc4Cipher.decrypt(AppSettings.getInstance().getUpdateUrl())
                    + context.getString(R.string.com_lk_lktrader_update_server_apk_url);
            URL url = new URL(apkUrl);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            apkStream = con.getInputStream();
            // getContentLength gives -1 when the length is unknown, and the size check below then
            // skips partial progress.
            long size = con.getContentLength();
            while (true) {
                // Cancellation is checked before each read. It closes both streams, deletes the
                // partial file and makes the method return null.
                if (cancelled && apkFile.isFile()) {
                    apkStream.close();
                    apkOutStream.close();
                    apkFile.delete();
                    apkFile = null;
                    break;
                }

                readLength = apkStream.read(buffer);
                if (readLength == -1) {
                    break;
                } else {
                    total += readLength;
                    counter ++;
                    // Progress fires every 500 reads of up to 1024 bytes. For example, after 500
                    // full reads of a 2,048,000-byte file, a total of 512,000 gives 25.
                    if (counter % 500 == 0 && size > 0) {
                        int percnet = (int) (((float) total / (float) size) * 100);
                        listener.onProgress(percnet);
                    }
                }
                apkOutStream.write(buffer, 0, readLength);
                apkOutStream.flush();
            }
            // At this point apkFile is null only after cancellation, so 100 is reported just for a
            // completed download.
            if (apkFile != null) {
                listener.onProgress(100);
            }
        } catch (Exception e) {
            Log.e(getClass().toString(), "Error in downloading APK", e);
            AppSettings.getInstance().showMessage("更新失败，请去相应市场或者下载地址下载.");
            // On any failure the user is shown a message and null is returned.
            apkFile = null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
            if (apkOutStream != null) {
                try {
                    apkOutStream.close();
                } catch (IOException e) {
                    ; // do nothing
                }
            }
        }
        return apkFile;
    }
    
}
