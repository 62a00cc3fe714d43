/* Stand-in for Twilio's Video SDK (see Video.java): the local camera preview, a plain dark panel. */
package com.twilio.video;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class VideoView extends View {
    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0x26, 0x32, 0x38));
    }
}
