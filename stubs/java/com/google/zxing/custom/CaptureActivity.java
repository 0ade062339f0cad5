// Stand-in for the camera QR-code scanner bundled with the app (com.google.zxing.custom.CaptureActivity).
// There is no camera here: the screen finishes at once without a result (RESULT_CANCELED), so the
// register screens keep their invitation-code field as it was.
package com.google.zxing.custom;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
