/*
 * Plays the video at the "video_url" intent extra in a PLVideoTextureView, starting playback as
 * soon as the screen is created.
 */
package com.alribex.hongkongitv.view.activity;

import android.media.session.MediaController;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.alribex.hongkongitv.R;
import com.alribex.hongkongitv.view.base.BaseActivity;

/**
 * 视频界面
 */
public class VideoActivity extends BaseActivity implements View.OnClickListener {

    private PLVideoTextureView videoView;
    private MediaController mMediaController;
    private String mvideoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        videoView = (PLVideoTextureView) findViewById(R.id.video_view);
        mvideoUrl = getIntent().getStringExtra("video_url");
        // The source must be set before start() is called, and the only source is the intent
        // extra.
        videoView.setVideoPath(mvideoUrl);
        videoView.start();
        Log.e("mvideoUrl",mvideoUrl);
    }

    private void initView() {
    }


    @Override
    public void onClick(View v) {
    }
}
