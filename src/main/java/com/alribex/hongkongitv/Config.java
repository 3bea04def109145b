/*
 * Holds static storage paths: the external storage root and a player cache directory beneath it.
 */
package com.alribex.hongkongitv;

import android.os.Environment;

/**
 * 播放器配置文件
 */
public class Config {

    public static final String SDCARD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String DEFAULT_CACHE_DIR =  SDCARD_DIR + "/PLDroidPlayer";
}
