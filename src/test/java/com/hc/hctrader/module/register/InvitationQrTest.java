package com.hc.hctrader.module.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.hc.hctrader.UserSteps.run;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.module.general.RiskAgreementDialog;
import com.lk.jgjtrader.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

/** Job A6: a firm registration reads its invitation code from a picked QR image through the screen's own decode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InvitationQrTest {
    private static StandInServer server;
    static File picked;

    /** The gallery: answers the picked URI's DATA column with the path of the image the test made. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{picked.getAbsolutePath()});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        server.start(9701, 9702);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void closeScreensOfEarlierTests() {
        AppSettings.getInstance().finishAllActivities();
    }

    @Test
    public void invitationCodeComesFromThePickedQrImage() throws Exception {
        RegisterNewActivity screen = Robolectric.buildActivity(RegisterNewActivity.class,
                new Intent().putExtra("com.hc.hctrader.util.XTraderConstants.TYPE", (short) 1)).setup().get();
        ((EditText) screen.findViewById(R.id.edit_phone)).setText("13800138000");
        screen.findViewById(R.id.btn_next).performClick();
        run(200);
        // The agreement page cannot load under Robolectric, so its countdown never unlocks "agree": press it through its listener.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof RiskAgreementDialog) {
                ((RiskAgreementDialog) f).onClick(((RiskAgreementDialog) f).getDialog().findViewById(R.id.positive_button));
            }
        }
        run(1500);
        assertTrue(String.join("\n", server.received()), server.received().toString().contains("13800138000"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_invitation_code).getVisibility());

        BitMatrix m = new QRCodeWriter().encode("http://127.0.0.1/register?from=qr&params=AB12", BarcodeFormat.QR_CODE, 400, 400);
        Bitmap qr = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 400; y++) {
                qr.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        picked = new File(screen.getCacheDir(), "invite.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            qr.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(Gallery.class, "test.gallery");

        screen.onClick(null, 0); // the gallery choice of the screen's picture dialog
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.gallery/1")));
        run(200);
        assertEquals(ShadowToast.getTextOfLatestToast(), "AB12", ((EditText) screen.findViewById(R.id.edit_invitation_code)).getText().toString());
    }
}
