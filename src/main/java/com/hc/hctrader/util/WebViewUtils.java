/*
 * Creates an ARGB_8888 bitmap as wide as the WebView and as tall as its content scaled by the zoom
 * factor; for example, a content height of 1000 at scale 1.5 gives 1500 pixels.
 */
package com.hc.hctrader.util;

import android.graphics.Bitmap;
import android.webkit.WebView;

public class WebViewUtils {
    public static Bitmap captureFullPage(WebView webView) {
        int h = (int)(webView.getContentHeight() * webView.getScale());
        int w = webView.getWidth();
        Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        return picture;
    }
}
