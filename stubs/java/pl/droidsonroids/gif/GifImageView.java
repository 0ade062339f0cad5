// Stand-in for android-gif-drawable's GifImageView (pl.droidsonroids.gif), whose served build needs
// native code this host lacks: a plain ImageView that shows the drawable it is given (a GifDrawable
// here shows the GIF's first frame).
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
