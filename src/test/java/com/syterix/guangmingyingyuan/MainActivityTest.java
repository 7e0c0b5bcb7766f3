/*
 * Starts the app in accessibility mode and checks, once the start video has ended, that a guest is
 * logged in and the four-tab pager opens on the first tab. It then switches tabs two ways: by
 * tapping a tab button, which should also be announced, and by delivering a navigation command to
 * the running activity.
 */
package com.syterix.guangmingyingyuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.syterix.guangmingyingyuan.data.UnionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAsGuestWithFourTabsAndSwitchesTabsByTouchAndByCommand() {
        AppDriver app = new AppDriver(true).start();
        MainActivity activity = app.activity;
        // the start video has ended, the guest is logged in and the four tabs are built
        assertFalse(app.screenTexts().isEmpty());
        assertTrue(activity.root.mainView.isShown());
        assertEquals(SettingDefaultValue.GuestUserName, UnionData.aquaPaaSUser.user_name);
        assertEquals(4, activity.root.viewpager.getAdapter().getCount());
        assertEquals(0, activity.root.viewpager.getCurrentItem());
        assertTrue(activity.root.imgMovie.isSelected());
        assertTrue(app.screenTexts().contains("听电影"));

        // The result is discarded so that the call after the tap holds only what the tap
        // announced.
        app.newAnnouncements();
        app.tap("btn_volunteer");
        assertTrue(app.newAnnouncements().toString().contains("进入志愿者"));
        assertEquals(1, activity.root.viewpager.getCurrentItem());
        assertTrue(activity.root.imgVolunteer.isSelected() && !activity.root.imgMovie.isSelected());

        navigate(app, "我的");
        assertEquals(3, activity.root.viewpager.getCurrentItem());
        // "设置" has no tab of its own; it lands on the same page as "我的", index 3.
        navigate(app, "设置");
        assertEquals(3, activity.root.viewpager.getCurrentItem());
    }

    /**
     * Delivers the command through onNewIntent with the tab name under "navi", then idles 500 ms
     * so the pager can move before the caller asserts.
     */
    private static void navigate(AppDriver app, String tab) {
        Bundle data = new Bundle();
        data.putString("navi", tab);
        app.controller.newIntent(new Intent().putExtra("cmd", MainActivity.CMD_NAVIGATION).putExtra("data", data));
        app.idle(500);
    }
}
