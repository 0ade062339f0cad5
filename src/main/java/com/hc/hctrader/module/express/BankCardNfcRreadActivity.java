/*
 * Reads a bank card number over NFC. While the screen is in front, foreground dispatch sends each
 * discovered tag back to this same activity through onNewIntent, which hands it to readBankCard.
 * readBankCard talks to the card as IsoDep and sends four fixed commands in order. It pulls the
 * card number out of the last reply with parseCardNumber, posts it as a String on the default
 * EventBus and closes the screen. onResume and onPause must stay paired, because dispatch and the
 * outgoing NDEF text record are enabled in one and disabled in the other.
 */
package com.hc.hctrader.module.express;

import android.app.ActionBar;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.hc.hctrader.BaseActivity;
import com.lk.jgjtrader.R;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class BankCardNfcRreadActivity extends BaseActivity implements View.OnClickListener{

    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private NdefMessage ndefMessage;
    /**
     * Holds only the reply to the most recent command; each transceive overwrites the one before.
     */
    private byte[] lastResponse;
    /**
     * Set once the wireless settings screen has been opened, so returning from it does not open it
     * again while NFC stays off.
     */
    private boolean settingsShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bankcard_nfcread);

        // Null when the device has no NFC hardware; every use below checks for that before
        // touching the adapter.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // SINGLE_TOP makes a tag scan deliver its intent to this running instance through
        // onNewIntent instead of starting a new one.
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        ndefMessage = new NdefMessage(new NdefRecord[] {
                createTextRecord("Message from NFC Reader :-)", Locale.ENGLISH, true)
        });
    }

    /**
     * 初始化标题
     */
    @Override
    protected void initActionBar() {

        ActionBar bar = getActionBar();
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        bar.setCustomView(R.layout.actionbar_setting);
        ImageButton backbtn = (ImageButton)findViewById(R.id.actionbar_settlement_back);
        TextView textView = (TextView)findViewById(R.id.actionbar_query_title_text);
        backbtn.setOnClickListener(this);
        textView.setText("快捷读卡");

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != nfcAdapter) {
            // If NFC is off, the settings screen is opened once, but dispatch is still enabled below.
            if (!nfcAdapter.isEnabled() && !settingsShown) {
                settingsShown = true;
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                startActivity(intent);
            }
            // Null intent filters and tech lists ask Android to dispatch every tag to this
            // activity while it is in the foreground.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
            nfcAdapter.enableForegroundNdefPush(this, ndefMessage);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != nfcAdapter) {
            // Foreground dispatch must be turned off before the activity leaves the foreground, so
            // this mirrors the two enable calls in onResume.
            nfcAdapter.disableForegroundDispatch(this);
            nfcAdapter.disableForegroundNdefPush(this);
        }
    }

    private void readBankCard(Intent intent){
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            Parcelable parcelable = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // IsoDep.get returns null for a tag without that technology; the connect call then
            // throws and lands in the catch below.
            IsoDep isoDep = IsoDep.get((Tag) parcelable);
            try {
                isoDep.connect();
                if (isoDep.isConnected()) {
                    // The commands run in this fixed order and only the fourth reply is parsed;
                    // the earlier replies are discarded.
                    lastResponse = isoDep.transceive(hexToBytes("00A404000E325041592E5359532E444446303100"));
                    lastResponse = isoDep.transceive(hexToBytes("00A4040008A00000033301010100"));
                    lastResponse = isoDep.transceive(hexToBytes("80A800002683247E0000000000000000000000000000000250000000000009781710200024DCABC400000000"));
                    lastResponse = isoDep.transceive(hexToBytes("00B2010C00"));
                    isoDep.close();
                    if (lastResponse != null) {
                        // When the reply holds no match an empty string is posted, and the screen
                        // still closes.
                        String cardNumber = parseCardNumber(lastResponse);
                        EventBus.getDefault().post(cardNumber);
                        finish();
                    }
                }
            } catch (Exception e) {
                // Any failure shows this message and keeps the screen open for another scan,
                // including the card leaving the field mid-exchange or a reply too short to parse.
                appManager.showMessage("卡拿走得太早了");
            } finally {
                try {
                    // Closes again in case an exception skipped the close above; errors from
                    // closing are ignored.
                    if (isoDep != null) isoDep.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
        readBankCard(intent);
    }

    /**
     * Turns each pair of hex digits into one byte, e.g. "A4" gives (10 << 4) + 4 = 164, stored as
     * the byte 0xA4. The string must have an even length, or the last charAt(i + 1) throws.
     */
    public byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte)((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public String bytesToHex(byte[] bytes) {
        String result = "";
        for (int i = 0; i < bytes.length; i++) {
            // %02X prints a negative byte as its unsigned value, so 0x9F becomes "9F" and 0x05
            // keeps its leading zero as "05".
            result += String.format("%02X", bytes[i]);
        }
        return result;
    }

    /**
     * Builds an NDEF text payload: a status byte, the language code, then the text. For
     * Locale.ENGLISH with canEncodeToAscii true, the language is "en" and the high bit stays clear
     * for UTF-8. That makes the status byte 0x02, so the payload is 0x02, 'e', 'n', followed by
     * the UTF-8 text.
     */
    private NdefRecord createTextRecord(String textToSend, Locale locale, boolean canEncodeToAscii) {
        byte[] langBytes = locale.getLanguage().getBytes(Charset.forName("US-ASCII"));
        Charset utfEncoding = canEncodeToAscii ? Charset.forName("UTF-8") : Charset.forName("UTF-16");
        byte[] textBytes = textToSend.getBytes(utfEncoding);
        int utfBit = canEncodeToAscii ? 0 : (1 << 7);
        char status = (char)(utfBit + langBytes.length);
        byte[] data = new byte[1 + langBytes.length + textBytes.length];
        data[0] = (byte)status;
        System.arraycopy(langBytes, 0, data, 1, langBytes.length);
        System.arraycopy(textBytes, 0, data, 1 + langBytes.length, textBytes.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.actionbar_settlement_back:
                finish();
                break;

        }
    }

    /**
     * 解析返回报文的卡号
     */
    private String parseCardNumber(byte[] response) {
        String cardNumber = "";
        if (response != null) {
            String text = bytesToHex(response);
            // Matches 1 to 19 digits, a literal 'D', four digits and an optional three more; group
            // 1, the leading digits, is returned as the card number.
            String regex = "([0-9]{1,19})D([0-9]{4})([0-9]{3})?(.*)";
            Pattern filter = Pattern.compile(regex);
            // Skips the first 8 hex characters, which are the first four bytes of the reply; a
            // reply under four bytes makes substring throw.
            Matcher matcher = filter.matcher(text.substring(8));
            if (matcher.find())
                cardNumber = matcher.group(1);
        }
        return cardNumber;
    }
}
