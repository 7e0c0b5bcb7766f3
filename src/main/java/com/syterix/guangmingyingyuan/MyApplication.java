/*
 * Initializes the app-wide image cache, device and toast helpers, settings, data, speech
 * recognition and speech output when the process starts, before MainActivity runs.
 */
package com.syterix.guangmingyingyuan;

import android.app.Application;

import com.syterix.guangmingyingyuan.data.UnionData;
import com.syterix.guangmingyingyuan.speechRecognition.SpeechRecognition;
import com.syterix.guangmingyingyuan.speechRecognition.SpeechTts;
import com.syterix.libImageCache.ImageCache;
import com.syterix.mylibbase.DeviceUtils;
import com.syterix.mylibbase.MyToast;
import com.syterix.mylibbase.fontsize.DisplayUtil;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        new ImageCache(this);
        new DeviceUtils(getApplicationContext());
        new MyToast(getApplicationContext());
        SettingDefaultValue.init(getApplicationContext());
        UnionData.init(getApplicationContext());
        SpeechRecognition.init(getApplicationContext());
        SpeechTts.init(getApplicationContext(), false);
        // Sets up DisplayUtil, whose widthpx2px and heightpx2px conversions MainActivity uses to
        // size its views.
        new DisplayUtil(this, 750, 1334);
    }
}
