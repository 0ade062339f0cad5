/*
 * Runs the screen that completes a phone-number registration. On entry it requests an SMS
 * verification code and starts a 60-second resend countdown. It also fills the code from an
 * incoming SMS, lets the user pick an avatar tile, and reads an invitation code from a camera scan
 * or a gallery image. Every edit in the three fields re-runs validation and sets the submit
 * button's state. Network calls run through appManager.execute, and their results return to the UI
 * thread via handler.post. A successful registration closes all registration screens through
 * finishAll.
 */
package com.hc.hctrader.module.register;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.custom.CaptureActivity;
import com.google.zxing.qrcode.QRCodeReader;
import com.hc.hctrader.util.ClickThrottle;
import com.hc.hctrader.util.TradeTextFormat;
import com.hc.hctrader.util.ViewUtils;
import com.hc.hctrader.module.custom.DialogHelper;
import com.hc.hctrader.module.general.ImageSelectDialogFragment;
import com.lk.api.RemoteApiClient;
import com.lk.model.Response;
import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends RegisterBaseActivity implements
		DialogInterface.OnClickListener, TextWatcher, View.OnClickListener,
		ImageSelectDialogFragment.ImageSelectListener {

	private EditText validationEdit;
	private ImageView validationIcon;
	private ImageView nicknameIcon;
	private ImageView invitationIcon;
	private EditText invitationEdit;
	private EditText nicknameEdit;
	TextView sendCodeView;
	TextView hintView;
	private TextView nicknameHint;
	private SMSBroadcastReceiver smsReceiver;
	private ArrayList<Bitmap> avatarBitmaps;
	private View scanView;
	/**
	 * Index into avatarBitmaps of the chosen avatar; it starts at 1 and is sent to the server by
	 * submitRegister.
	 */
	private int avatarIndex = 1;

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		View contentView = inflater.inflate(R.layout.layout_register, container, false);
		validationEdit = (EditText) contentView.findViewById(R.id.et);
		validationIcon = (ImageView) contentView
				.findViewById(R.id.iv_validation);
		nicknameIcon = (ImageView) contentView.findViewById(R.id.iv_nickname);
		invitationIcon = (ImageView) contentView
				.findViewById(R.id.iv_invitation_code);
		invitationEdit = (EditText) contentView
				.findViewById(R.id.et_invitation_code);
		nicknameEdit = (EditText) contentView.findViewById(R.id.et_nickname);
		validationEdit.addTextChangedListener(this);
		invitationEdit.addTextChangedListener(this);
		nicknameEdit.addTextChangedListener( this );
		
		sendCodeView = (TextView) contentView.findViewById(R.id.send_validation);
		sendCodeView.setOnClickListener(this);
		hintView = (TextView) contentView.findViewById(R.id.hint);
		nicknameHint = (TextView) contentView.findViewById( R.id.tv_nickname_hint );
		scanView = contentView.findViewById( R.id.scan );
		scanView.setOnClickListener( this );

		ImageView headerView = (ImageView) contentView
				.findViewById(R.id.ic_header);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.mipmap.ic_head_portrait);
		// The tiles returned here back both the header image and the selection dialog, so any
		// avatarIndex used later must be below avatarBitmaps.size().
		avatarBitmaps = ViewUtils.splitBitmap(bitmap, 8, 3);
		headerView.setImageBitmap(avatarBitmaps.get(avatarIndex));
		headerView.setOnClickListener(this);
		// The full sheet is recycled once the tiles exist; only avatarBitmaps is used from here
		// on.
		bitmap.recycle();

		// Type 1 keeps the invitation row visible and switches the nickname hints. Any other value
		// hides the invitation container.
		short type = getRegisterType();
		if( type == 1 ){
			nicknameEdit.setHint( R.string.hint_nickname_firm_edit );
			nicknameHint.setText( R.string.hint_nickname_firm );
			nicknameHint.setTextColor( getResources().getColor( R.color.theme_red ) );
		}else{
			nicknameHint.setText( R.string.hint_nickname_simu );
			contentView.findViewById( R.id.invitation_code_containter ).setVisibility( View.GONE );
		}
		return contentView;
	}

	@Override
	protected void onViewsReady() {
		setNextEnabled(false);
		setNextText("完成注册");
		setLastText("");
		setTitleText("填写验证码");

		// The receiver registered here is unregistered in onDestroy.
		registerSmsReceiver();

		// 函数执行时，发送验证码
		onSendCodeClick(sendCodeView);
	}

	private boolean isCodeValid() {
		// validateField also puts the error text on the field. Only exactly six digits pass, so
		// "12345" gets the second message.
		return validateField(validationEdit, "\\d{6}", "请输入验证码!",
				"请输入6位数字验证码!");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ic_header:
				// The avatar dialog is shown only when ClickThrottle.isDoubleTap returns false.
				if (!ClickThrottle.isDoubleTap()) {
					ImageSelectDialogFragment dialog =
							new ImageSelectDialogFragment();
					Bundle bundle = new Bundle();
					// The tile list goes to the dialog under the key "data"; the chosen index
					// comes back through onImageSelected.
					bundle.putSerializable("data", avatarBitmaps);
					dialog.setArguments(bundle);
					dialog.setOnImageSelectListener(this);
					dialog.show(getSupportFragmentManager(), "");
				}
				break;
			case R.id.send_validation:
				onSendCodeClick(v);
				break;
			case R.id.scan:
				onScanClick( v );
				break;
		}
	}

	private void onSendCodeClick(View v) {
		startCodeRequest();
	}

	private void startCodeRequest() {
		// The button stays disabled until the countdown below reaches zero.
		sendCodeView.setEnabled(false);
		hintView.setText(buildSentHint());
		appManager.execute(new Runnable() {

			// Shared by the countdown runnable and the failure handler, which can shorten or end
			// the countdown by rewriting it.
			int secondsLeft;

			@Override
			public void run() {
				secondsLeft = 60;
				// Posted with no delay, so the countdown starts while this worker thread blocks on
				// the request. Each tick shows the value and then decrements it, e.g. 60, 59, and
				// so on. At 0 the tick restores the label, re-enables the button and stops
				// reposting.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (secondsLeft <= 0) {
							sendCodeView.setText("获取验证码");
							sendCodeView.setEnabled(true);
						} else {
							sendCodeView.setText("重新获取 " + secondsLeft);
							handler.postDelayed(this, 1000);
						}
						secondsLeft--;
					}
				}, 0);

				// Runs on the worker thread. The phone number falls back to 0 when the intent
				// lacks the extra.
				final Response<Object> response = RemoteApiClient.getInstance()
						.sendVerificationCode(
								getIntent().getLongExtra("com.hc.hctrader.RegisterBaseActivity.PHONE", 0),
								getRegisterType());

				if (!response.isSuccess()) {
					handler.post( new Runnable() {
						@Override
						public void run() {
							// The text before the first '%' is shown to the user. A number after
							// it is subtracted from 60, so "msg%20" sets secondsLeft to 40 and the
							// countdown resumes from 40. With no number, secondsLeft becomes 0, so
							// the next tick re-enables the button.
							String[] messages = response.getMessage().split("%");
							DialogHelper.showMessageDialog( RegisterActivity.this, "验证码发送失败", messages[0].trim(), null );
							if( messages.length > 1 && !TextUtils.isEmpty( messages[1] ) ){
								secondsLeft = 60 - Integer.parseInt( messages[1].trim() );
							}else{
								secondsLeft = 0;
								hintView.setText("点击“发送验证码”按钮，获取验证码");
							}
						}
					} );
				}
			}
		});
	}

	/**
	 * The phone number is coloured through TradeTextFormat.colorizeWithHex and the whole sentence
	 * is parsed as HTML.
	 */
	private CharSequence buildSentHint() {
		int color = getResources().getColor(R.color.averager_series);
		return Html.fromHtml("我们已经向您的手机号码:"
				+ TradeTextFormat.colorizeWithHex(color,
				getIntent().getLongExtra("com.hc.hctrader.RegisterBaseActivity.PHONE", 0) + "").toString()
				+ " 发送了一条验证短信。");
	}

	private void registerSmsReceiver() {
		if (smsReceiver == null) {
			smsReceiver = new SMSBroadcastReceiver();
		}
		IntentFilter intent = new IntentFilter();
		intent.addAction("android.provider.Telephony.SMS_RECEIVED");
		registerReceiver(smsReceiver, intent);
	}

	/**
	 * Joins the bodies of all PDUs in the broadcast and takes the first six-digit run with a
	 * non-word character on each side. For example, "code:123456." yields 123456. A code at the
	 * very start or end of the body is not matched, because \W needs a character there.
	 */
	public class SMSBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent arg1) {
			Object[] objs = (Object[]) arg1.getExtras().get("pdus");
			StringBuilder builder = new StringBuilder();
			for (Object obj : objs) {
				byte[] mmsg = (byte[]) obj;
				SmsMessage smsMsg = SmsMessage.createFromPdu(mmsg);
				builder.append(smsMsg.getMessageBody());
			}
			Matcher m = Pattern.compile("\\W(\\d{6})\\W").matcher(
					builder.toString());
			if (m.find()) {
				if (validationEdit != null) {
					validationEdit.setText(m.group(1));
					// Moves the cursor after the filled-in code.
					validationEdit.setSelection(validationEdit.getText()
							.length());
				}
			}
		}
	}

	@Override
	public void onImageSelected(int avatarIndex) {
		this.avatarIndex = avatarIndex;
		ImageView imageView = (ImageView) findViewById(R.id.ic_header);
		imageView.setImageBitmap(avatarBitmaps.get(avatarIndex));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (smsReceiver != null) {
			unregisterReceiver(smsReceiver);
		}
		smsReceiver = null;
		// The tiles are recycled only after the receiver is gone, at the end of the activity's
		// life.
		ViewUtils.recycleAll(avatarBitmaps);
	}

	private void onScanClick(View v) {
		// The scan view stays disabled until onActivityResult re-enables it, whatever the result.
		v.setEnabled( false );
		startCaptureActivity();
	}

	@Override
	public void onClick( DialogInterface dialog, int which ) {
		switch( which ) {
			case 0:
				pickQrImage();
				break;
			case 1:
				startCaptureActivity();
				break;
		}
	}

	/**
	 * 启动CaptureActivity
	 */
	private void startCaptureActivity() {
		startActivityForResult( new Intent( this , CaptureActivity.class ) ,
				1 );
	}

	/**
	 * 选择二维码图片
	 */
	private void pickQrImage() {
		Intent intent = new Intent();
		intent.setAction( Intent.ACTION_PICK );
		intent.setType( "image/*" );
		startActivityForResult( Intent.createChooser( intent , "选择二维码图片" ) , 0 );
	}

	@Override
	public void onActivityResult( int requestCode , int resultCode ,
			Intent resultIntent ) {
		super.onActivityResult( requestCode , resultCode , resultIntent );
		// Results other than RESULT_OK are ignored, apart from re-enabling scanView below.
		if( resultCode == Activity.RESULT_OK ) {
			Result result = null;
			switch( requestCode ) {
				// 从图库获取二维码图片
				case 0:
					// 获取选中图片的路径
					String[] proj = { MediaStore.Images.Media.DATA };
					// Resolves the picked URI to a file path through the MediaStore DATA column.
					// imagPath stays null when the query returns no row.
					Cursor cursor =
							getContentResolver().query( resultIntent.getData() ,
									proj ,
									null ,
									null ,
									null );

					String imagPath = null;
					if( cursor.moveToFirst() ) {
						int columnIndex = cursor.getColumnIndex( proj[0] );
						imagPath = cursor.getString( columnIndex );
					}
					cursor.close();
					try {
						result = decodeQrCode( imagPath );
					} catch( Exception e ) {
						appManager.showMessage( "二维码解析失败..." + e.getLocalizedMessage() );
					}
					if( result != null ) {
						fillInvitationCode( result.toString() );
					}
					break;
				// 拍摄二维码图片
				case 1:
					String info =
							resultIntent.getExtras().getString( "com.libs.zxing.CaptureActivity.RESULT" );
					fillInvitationCode( info );
					break;
			}
		}
		scanView.setEnabled( true );
	}

	/**
	 * Keeps only the text after the last '=', so "a=b=c" gives "c" and text without '=' is used
	 * whole. Because split drops trailing empty strings, "a=" gives "a".
	 */
	private void fillInvitationCode( String invitation ) {
		String text = invitation;
		if( !TextUtils.isEmpty( text ) ) {
			String[] parts = text.split( "=" );
			text = parts[parts.length-1];
		}
		invitationEdit.setText( text );
	}

	/**
	 * 解析图片中的二维码
	 * @param imgPath 图片路径
	 * @return 解析结果
	 * @throws NotFoundException
	 * @throws ChecksumException
	 * @throws FormatException
	 */
	private Result decodeQrCode( String imgPath )
			throws NotFoundException ,
			ChecksumException , FormatException {
		// The hints set UTF-8 text, a slower but more thorough search, and pure-barcode mode.
		Hashtable<DecodeHintType , Object> hints =
				new Hashtable<DecodeHintType , Object>();

		hints.put( DecodeHintType.CHARACTER_SET , "utf-8" );
		// 优化精度
		hints.put( DecodeHintType.TRY_HARDER , Boolean.TRUE );

		// 复杂模式，开启PURE_BARCODE模式,用PURE_BARCODE模式解析图片
		hints.put( DecodeHintType.PURE_BARCODE , Boolean.TRUE );

		// The first decode reads only the image bounds, without allocating pixels.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile( imgPath , opts );
		// 图片大小限制
		int sampleSize = (int) ( opts.outHeight / (float) 400 );
		if( sampleSize <= 0 )
			sampleSize = 1;
		opts.inSampleSize = sampleSize;
		opts.inJustDecodeBounds = false;

		Bitmap bitmap = BitmapFactory.decodeFile( imgPath , opts );
		// Copies the ARGB pixels into an array for RGBLuminanceSource; HybridBinarizer then turns
		// them into black and white for QRCodeReader.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels( pixels , 0 , bitmap.getWidth() , 0 , 0 , bitmap.getWidth() , bitmap.getHeight() );
		RGBLuminanceSource source = new RGBLuminanceSource( bitmap.getWidth() , bitmap.getHeight() , pixels );
		BinaryBitmap binaryBitmap = new BinaryBitmap( new HybridBinarizer( source ) );

		return new QRCodeReader().decode( binaryBitmap , hints );
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// All three icons are refreshed on every change, whichever field was edited.
		boolean validateCode = isCodeValid();
		validationIcon
				.setImageResource(validateCode ? R.drawable.ic_yes : R.drawable.ic_no);
		boolean validateNickName = isNicknameValid();
		nicknameIcon
				.setImageResource(validateNickName ? R.drawable.ic_yes : R.drawable.ic_no);
		boolean notEmptyInvitationCode = hasInvitationCode();
		invitationIcon.setImageResource(notEmptyInvitationCode?R.drawable.ic_yes:R.drawable.ic_no);

		// An empty invitation code is accepted only when the register type is 0.
		setNextEnabled(validateCode && validateNickName &&
				( notEmptyInvitationCode || getRegisterType() == 0 ) );
	}

	private boolean isNicknameValid() {
		return validateField( nicknameEdit, nicknamePattern() , "请输入昵称", "昵称只能是数字或字母或者汉字极其组合,长度大于0小于等于10." );
	}

	/**
	 * Type 1 accepts only 1 to 10 characters in the range 一 to 龥. Other types also accept digits
	 * and word characters, up to the same length.
	 */
	private String nicknamePattern() {
		short type = getRegisterType();
		if( type == 1 ){
			return "[一-龥]{1,10}";
		}else {
			return "[\\d\\w[一-龥]]{1,10}";
		}
	}

	private boolean hasInvitationCode() {
		return !isFieldEmpty(invitationEdit);
	}

	@Override
	protected void submitRegister() {
		// The progress indicator is shown here and hidden from the worker thread once the response
		// arrives.
		appManager.showProgress("正在注册...", this );

		appManager.execute(new Runnable() {

			@Override
			public void run() {
				// Field values are read on the worker thread, after the button was enabled by
				// afterTextChanged.
				long phone = getIntent().getLongExtra("com.hc.hctrader.RegisterBaseActivity.PHONE", 0);
				String nickname = nicknameEdit.getText().toString();
				String inviteCode = invitationEdit.getText().toString();
				// Gender is sent as the checked state of the male radio button.
				RadioButton button = (RadioButton) findViewById(R.id.male);
				final Response response = RemoteApiClient.getInstance()
						.register(phone,
								nickname,
								validationEdit.getText().toString(),
								inviteCode,
								button.isChecked(),
								avatarIndex);
				appManager.hideProgress();
				handler.post(new Runnable() {

					@Override
					public void run() {
						if( response.isSuccess() ){
							// Dismissing the success dialog calls finishAll, which closes every
							// registration activity still listed.
							DialogHelper.showMessageDialog( RegisterActivity.this, "注册成功",
													 "账号密码稍后会以短信的方式发送到您的注册手机上，请注意查收。",
													 new DialogInterface.OnDismissListener() {
														 @Override
														 public void onDismiss( DialogInterface dialogInterface ) {
															 finishAll();
														 }
													 } );
						}else{
							DialogHelper.showMessageDialog( RegisterActivity.this, "注册失败", response.getMessage(), null );
						}
					}
				});
			}
		});
	}
}
