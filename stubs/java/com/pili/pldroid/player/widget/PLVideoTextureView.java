// Stand-in for the streaming player SDK's texture video view: the platform VideoView plays the url.
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class PLVideoTextureView extends VideoView {

    public PLVideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
