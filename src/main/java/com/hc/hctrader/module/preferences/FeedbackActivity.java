/*
 * A feedback screen with title and content fields and a back button in the action bar. Submitting
 * checks both lengths, then runs a background task through appManager. The task collects the
 * session user, the two topics, a timestamp and the most recent dated log file, and uploads them
 * to the feedback URL. A JSON array reply with status 10000 at index 1 counts as success: the
 * fields are cleared on the UI thread and the uploaded log is deleted.
 */
package com.hc.hctrader.module.preferences;

import android.app.ActionBar;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.hc.hctrader.BaseActivity;
import com.hc.hctrader.util.FileUtils;
import com.hc.hctrader.util.ClickThrottle;
import com.hc.hctrader.util.Rc4Cipher;
import com.hc.hctrader.util.TradeTextFormat;
import com.lk.base.quote.ConnectionManager;
import com.lk.base.quote.MarketTopics;
import com.lk.base.quote.Session;
import com.lk.jgjtrader.R;
import com.lk.net.HttpClient;

import java.io.File;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
	private EditText titleInput;
	private EditText contentInput;
	private String title;
	private String content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_feedback);
		Button sumbit = (Button) findViewById(R.id.suggest_commit);
		titleInput = (EditText) findViewById(R.id.suggest_title);
		contentInput = (EditText) findViewById(R.id.suggest_content);
		sumbit.setOnClickListener(this);
	}

	@Override
	protected void initPage() {
		ActionBar mbar = this.getActionBar();
		mbar.setDisplayShowTitleEnabled(false);
		mbar.setDisplayShowHomeEnabled(false);
		mbar.setDisplayShowCustomEnabled(true);
		mbar.setCustomView(R.layout.actionbar_setting);
		ImageButton abBack = (ImageButton) findViewById(R.id.actionbar_settlement_back);
		TextView abTex = (TextView) findViewById(R.id.actionbar_query_title_text);
		abBack.setOnClickListener(this);
		abTex.setText(this.getResources().getString(R.string.setting_feedback));
	}

	private void submitFeedback() {
		// Ignores a second tap that comes too soon, so one press cannot send the feedback twice.
		if (ClickThrottle.isDoubleTap())
			return;

		title = titleInput.getText().toString();
		content = contentInput.getText().toString();
		// The title must be 1 to 30 characters, the content 1 to 255; on failure a message is
		// shown and nothing is sent.
		if (title.length() == 0 || title.length() > 30) {
			appManager.showMessage("请填写长度为30以内的标题");

			return;
		}

		if (content.length() == 0 || content.length() > 255) {
			appManager.showMessage("请填写长度为255以内的内容");

			return;
		}

		appManager.execute(new Runnable() {
			// These defaults are replaced in run() by the session and topic values.
			String userName = FeedbackActivity.this.getResources().getString(R.string.device_info_init);
			String defaultTopic = FeedbackActivity.this.getResources().getString(R.string.device_info_init);
			String marketTopic = FeedbackActivity.this.getResources().getString(R.string.device_info_init);

			File logFile = null;
			String logFileName = null;

			@Override
			public void run() {
				Session session = ConnectionManager.getInstance().getSession();
				MarketTopics topics = ConnectionManager.getInstance().getTopics();
				// run() executes off the UI thread, so the network upload below does not block the
				// screen.
				userName = session.getUserId();
				defaultTopic = topics.getDefaultTopic();
				marketTopic = topics.getMarketTopic();

				String datetime = TradeTextFormat.dateTimeFormat().format(new Date());

				logFile = getLogFile();

				Map<String, String> values = new HashMap<String, String>();
				try {
					values.put(getResources().getString(R.string.device_info_datetime), datetime);
					values.put(getResources().getString(R.string.device_info_platform),
							getResources().getString(R.string.device_info_android));
					values.put(getResources().getString(R.string.device_info_userName), userName);
					values.put(getResources().getString(R.string.device_info_mac), defaultTopic);
					values.put(getResources().getString(R.string.device_info_hdsn), marketTopic);
					values.put(getResources().getString(R.string.feedback_title), title);
					values.put(getResources().getString(R.string.feedback_content), content);
					if (logFile != null) {
						// Upload name is the map entry under "username" plus "_" plus the log's
						// name with its hyphens removed.
						logFileName = values.get("username") + "_" + logFile.getName().replace("-", "");
					}
					// Stays null when no log file was found, and the upload then sends no file.
					values.put("logFile", logFileName);
					// The stored social URL is decrypted and the feedback path is appended.
					String suggestUrl = Rc4Cipher.decrypt(appManager.getSocialUrl())
							+ getString(R.string.com_lk_lktrader_feedback);
					String response = HttpClient.create().uploadFile(suggestUrl, values, logFile, logFileName);
					// Reply is a JSON array: index 1 holds the status code, and index 2 holds the
					// error text shown on failure.
					JSONArray records = new JSONArray(response);
					int mark = records.getInt(1);
					if (10000 == mark) {
						appManager.showMessage(getResources().getString(R.string.feedback_send_success));
						// The fields are views, so they are cleared on the UI thread; the log is
						// deleted only after a successful upload.
						FeedbackActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								titleInput.setText("");
								contentInput.setText("");
								if (logFile != null) {
									logFile.delete();
								}
							}
						});
					} else {
						appManager.showMessage("发送反馈失败:" + records.getString(2));
					}
				} catch (Exception e) {
					Log.e(getClass().toString(), "发送反馈失败", e);
					appManager.showMessage(getResources().getString(R.string.feedback_send_fail));
				}
			}
		});
	}

	/**
	 * Returns null when the log folder FileLogger writes to is missing or empty; otherwise today's
	 * dated log, or the nearest earlier one.
	 */
	private File getLogFile() {
		File file = null;
		String currDateString = TradeTextFormat.dateFormat().format(new Date(System.currentTimeMillis()));
		File rootFile = FileUtils.getExternalDir();
		if (rootFile.exists()) {
			File logDir = new File(rootFile, "log");
			if (logDir.exists()) {
				File[] files = logDir.listFiles();
				if (files.length > 0) {
					// Today's log is named after the current date plus ".log".
					file = new File(logDir, currDateString + ".log");
					if (!file.exists() || !file.isFile()) {
						file = findPreviousLogFile(currDateString, logDir);
					}
				}
			}
		}

		return file;
	}

	// Walks back one day at a time until a dated log file is found, or no earlier one is left
	private File findPreviousLogFile(String currDate, File logDir) {
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(TradeTextFormat.dateFormat().parse(currDate));
			cal.add(Calendar.DATE, -1);
			Date previousDay = cal.getTime();
			String previousDayString = TradeTextFormat.dateFormat().format(previousDay);
			File previousFile = new File(logDir, previousDayString + ".log");
			if (previousFile.exists() && previousFile.isFile()) {
				return previousFile;
			} else {
				// Stops the walk once no dated log older than this day exists; without this check
				// the walk would never end. Example: if today and the two previous days are
				// missing but the day before those exists, it recurses twice and returns that
				// file.
				if (!hasLogBefore(previousDay, logDir)) {
					return null;
				}
				return findPreviousLogFile(TradeTextFormat.dateFormat().format(previousDay), logDir);
			}
		} catch (ParseException e) {
			// A date that fails to parse ends the search with null.
			e.printStackTrace();
		}

		return null;
	}

	private boolean hasLogBefore(Date day, File logDir) {
		File[] files = logDir.listFiles();
		if (files == null) {
			return false;
		}
		for (File f : files) {
			String name = f.getName();
			if (f.isFile() && name.endsWith(".log")) {
				try {
					// Strips the four-character ".log" suffix and parses the rest as a date; names
					// that do not parse are skipped.
					Date d = TradeTextFormat.dateFormat().parse(name.substring(0, name.length() - 4));
					if (d.before(day)) {
						return true;
					}
				} catch (ParseException e) {
					// Not a dated log file.
				}
			}
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.actionbar_settlement_back:
			finish();
			break;
		case R.id.suggest_commit:
			submitFeedback();
			break;
		default:
			break;
		}
	}
}
